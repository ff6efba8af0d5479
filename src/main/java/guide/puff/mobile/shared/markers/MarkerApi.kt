/*
 * Wraps the marker and sync HTTP endpoints as suspend calls. Each method builds its request inside
 * authorizedApiClient.request and appends its path to apiConfig.baseUrl. It then passes the
 * response through requireSuccess before decoding the body into the declared response type. The
 * class holds no state of its own, so its calls need no particular order.
 */
package guide.puff.mobile.shared.markers

import guide.puff.mobile.shared.net.ApiConfig
import guide.puff.mobile.shared.net.AuthorizedApiClient
import guide.puff.mobile.shared.net.requireSuccess
import guide.puff.shared.api.markers.MarkerDetailDto
import guide.puff.shared.api.markers.MarkerListResponse
import guide.puff.shared.api.sync.SyncPullResponse
import guide.puff.shared.api.sync.SyncPushRequest
import guide.puff.shared.api.sync.SyncPushResponse
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.takeFrom

class MarkerApi(
    private val apiConfig: ApiConfig,
    private val authorizedApiClient: AuthorizedApiClient,
) {
    /**
     * Optional filters become query parameters only when non-null; for example list(limit = 20)
     * requests /markers?limit=20 with no team or cursor parameter.
     */
    suspend fun list(
        activeTeamId: String? = null,
        cursor: String? = null,
        limit: Int? = null,
    ): MarkerListResponse =
        authorizedApiClient.request {
            method = HttpMethod.Get
            url {
                takeFrom(apiConfig.baseUrl + "/markers")
                if (activeTeamId != null) {
                    parameters.append("active_team_id", activeTeamId)
                }
                if (cursor != null) {
                    parameters.append("cursor", cursor)
                }
                if (limit != null) {
                    parameters.append("limit", limit.toString())
                }
            }
        }.requireSuccess().body()

    suspend fun get(
        id: String?,
        activeTeamId: String? = null,
    ): MarkerDetailDto =
        authorizedApiClient.request {
            method = HttpMethod.Get
            url {
                // The id is interpolated straight into the path, so id abc requests /markers/abc.
                takeFrom(apiConfig.baseUrl + "/markers/$id")
                if (activeTeamId != null) {
                    parameters.append("active_team_id", activeTeamId)
                }
            }
        }.requireSuccess().body()

    suspend fun push(
        request: SyncPushRequest?,
        idempotencyKey: String?,
    ): SyncPushResponse =
        authorizedApiClient.request {
            method = HttpMethod.Post
            url(apiConfig.baseUrl + "/sync/push")
            // The caller-supplied key goes in the Idempotency-Key header, and the request object
            // is sent as a JSON body.
            header("Idempotency-Key", idempotencyKey)
            contentType(ContentType.Application.Json)
            setBody(request)
        }.requireSuccess().body()

    /**
     * Unlike list, since and limit are always sent; with the default limit, pull(0) requests
     * /sync/pull?since=0&limit=500.
     */
    suspend fun pull(
        since: Long,
        limit: Int = 500,
    ): SyncPullResponse =
        authorizedApiClient.request {
            method = HttpMethod.Get
            url {
                takeFrom(apiConfig.baseUrl + "/sync/pull")
                parameters.append("since", since.toString())
                parameters.append("limit", limit.toString())
            }
        }.requireSuccess().body()
}
