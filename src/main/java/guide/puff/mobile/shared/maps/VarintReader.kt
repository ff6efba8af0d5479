/*
 * Decodes unsigned varints from a byte array in sequence, one value per call.
 */
package guide.puff.mobile.shared.maps

/** Reads base-128 varints (LEB128) from a byte array, with sequential internal state. */
internal class VarintReader(private val data: ByteArray) {
    private var pos = 0

    /**
     * Each byte adds its low seven bits at the next shift until a byte has its high bit clear, so
     * 0xAC, 0x02 gives 44 + 2·128 = 300.
     */
    fun readVarint(): Long {
        var result = 0L
        var shift = 0
        while (true) {
            val b = data[pos++]
            result = result or ((b.toLong() and 0x7F) shl shift)
            if ((b.toLong() and 0x80) == 0L) break
            shift += 7
        }
        return result
    }
}
