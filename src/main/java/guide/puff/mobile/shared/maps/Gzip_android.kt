/*
 * Decompresses a whole gzip byte array into a new array held in memory.
 */
package guide.puff.mobile.shared.maps

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream

fun gunzip(bytes: ByteArray): ByteArray {
    GZIPInputStream(ByteArrayInputStream(bytes)).use { gz ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8 * 1024)
        // Copies in 8 KiB chunks until read returns -1 at end of stream.
        while (true) {
            val n = gz.read(buf)
            if (n == -1) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}
