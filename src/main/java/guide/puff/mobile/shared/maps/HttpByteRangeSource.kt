package guide.puff.mobile.shared.maps

import guide.puff.mobile.shared.net.requireSuccess
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode

class HttpByteRangeSource(
    private val httpClient: HttpClient,
    private val pmtilesUrl: String,
) : ByteRangeSource {

    override suspend fun getRange(offset: Long, length: Long): ByteArray {
        // An error status throws SyncHttpException, so its body is never read as file data.
        val response = httpClient.get(pmtilesUrl) {
            // Range ends are inclusive: offset 100 with length 50 sends bytes=100-149.
            header(HttpHeaders.Range, "bytes=$offset-${offset + length - 1}")
        }.requireSuccess()
        val bytes: ByteArray = response.body()
        // Any other success than 206 is taken as the whole file, so the offset counts from the
        // body's start. copyOfRange throws if the body is shorter than offset + length.
        return if (response.status != HttpStatusCode.PartialContent) {
            // Server ignored the Range header and returned the whole file (200).
            bytes.copyOfRange(offset.toInt(), (offset + length).toInt())
        } else {
            bytes
        }
    }
}
