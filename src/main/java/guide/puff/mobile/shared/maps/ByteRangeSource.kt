/*
 * Abstracts reading length bytes starting at offset from some byte source.
 */
package guide.puff.mobile.shared.maps

interface ByteRangeSource {
    suspend fun getRange(offset: Long, length: Long): ByteArray
}
