/*
 * Serves byte ranges from a local file, opening it fresh for each read on the IO dispatcher.
 */
package guide.puff.mobile.shared.maps

import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Same-process byte reads from a local file. */
class FileByteRangeSource(private val filePath: String) : ByteRangeSource {

    override suspend fun getRange(offset: Long, length: Long): ByteArray =
        withContext(Dispatchers.IO) {
            RandomAccessFile(filePath, "r").use { raf ->
                val buf = ByteArray(length.toInt())
                raf.seek(offset)
                // readFully throws EOFException if the file ends before the buffer is filled.
                raf.readFully(buf)
                buf
            }
        }
}
