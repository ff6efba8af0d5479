/*
 * Wraps the current user's profile and password endpoints. Each method builds a request on
 * apiConfig.baseUrl, sends it through authorizedApiClient, passes the response through
 * requireSuccess, then reads the body as the declared return type; the methods share no mutable
 * state and need no call order.
 */
package guide.puff.mobile.shared.user

import guide.puff.mobile.shared.net.ApiConfig
import guide.puff.mobile.shared.net.AuthorizedApiClient
import guide.puff.mobile.shared.net.requireSuccess
import guide.puff.shared.api.auth.AuthTokensResponse
import guide.puff.shared.api.auth.ChangePasswordRequest
import guide.puff.shared.api.user.PatchUserProfileRequest
import guide.puff.shared.api.user.UserProfileResponse
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

class UserApi(
    private val apiConfig: ApiConfig,
    private val authorizedApiClient: AuthorizedApiClient,
) {
    suspend fun getMe(): UserProfileResponse =
        authorizedApiClient
            .request {
                method = HttpMethod.Get
                // The path is plain concatenation, so a baseUrl of "B" targets "B/me".
                url("${apiConfig.baseUrl}/me")
            }.requireSuccess()
            .body()

    suspend fun patchMe(request: PatchUserProfileRequest): UserProfileResponse =
        authorizedApiClient
            .request {
                method = HttpMethod.Patch
                url("${apiConfig.baseUrl}/me")
                // Declaring JSON lets Ktor pick the JSON serializer when setBody encodes the
                // request.
                contentType(ContentType.Application.Json)
                setBody(request)
            }.requireSuccess()
            .body()

    /**
     * Unlike the other two methods, this one decodes the response as auth tokens, not a profile.
     */
    suspend fun changePassword(request: ChangePasswordRequest): AuthTokensResponse =
        authorizedApiClient
            .request {
                method = HttpMethod.Post
                url("${apiConfig.baseUrl}/me/password")
                contentType(ContentType.Application.Json)
                setBody(request)
            }.requireSuccess()
            .body()
}
