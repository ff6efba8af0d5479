package guide.puff.mobile.shared.media

import guide.puff.mobile.shared.net.ApiConfig
import guide.puff.mobile.shared.net.AuthorizedApiClient
import guide.puff.mobile.shared.net.requireSuccess
import guide.puff.shared.api.media.UploadSessionRequest
import guide.puff.shared.api.media.UploadSessionResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.contentType

/**
 * Two-step photo upload: an authorized call opens an upload session, then the bytes go to the
 * session's absolute upload_url through the plain httpClient, without a bearer. requireSuccess
 * turns any non-2xx of either step into SyncHttpException.
 */
class MediaApi(
    private val apiConfig: ApiConfig,
    private val authorizedApiClient: AuthorizedApiClient,
    private val httpClient: HttpClient,
) {
    suspend fun createUploadSession(mimeType: String, sizeBytes: Long): UploadSessionResponse =
        authorizedApiClient
            .request {
                method = HttpMethod.Post
                url("${apiConfig.baseUrl}/media/upload-sessions")
                contentType(ContentType.Application.Json)
                setBody(UploadSessionRequest(mimeType = mimeType, sizeBytes = sizeBytes))
            }.requireSuccess()
            .body()

    /**
     * uploadUrl is used as given: it comes from the server and is not relative to baseUrl.
     */
    suspend fun uploadBytes(uploadUrl: String, mimeType: String, bytes: ByteArray) {
        httpClient.put(uploadUrl) {
            setBody(ByteArrayContent(bytes, ContentType.parse(mimeType)))
        }.requireSuccess()
    }
}
