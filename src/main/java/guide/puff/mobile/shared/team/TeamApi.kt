/*
 * Wraps the team endpoints of a remote HTTP API as suspend functions, one per operation. Every
 * method sends its request through the shared AuthorizedApiClient, building the URL from
 * ApiConfig's baseUrl plus a path under /teams. The response then goes through requireSuccess.
 * Methods with a return type read the body into that type, while the rest skip the body. No state
 * is kept between calls, so the methods can be called in any order.
 */
package guide.puff.mobile.shared.team

import guide.puff.mobile.shared.net.ApiConfig
import guide.puff.mobile.shared.net.AuthorizedApiClient
import guide.puff.mobile.shared.net.requireSuccess
import guide.puff.shared.api.team.CreateTeamRequest
import guide.puff.shared.api.team.JoinTeamRequest
import guide.puff.shared.api.team.RenameTeamRequest
import guide.puff.shared.api.team.TeamResponse
import guide.puff.shared.api.team.TeamSummaryResponse
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

/**
 * Only the two injected dependencies are held; baseUrl is read afresh on each call, so a changed
 * config value shows up on the next request.
 */
class TeamApi(
    private val apiConfig: ApiConfig,
    private val authorizedApiClient: AuthorizedApiClient,
) {
    suspend fun listForUser(): List<TeamSummaryResponse> {
        val res =
            authorizedApiClient.request {
                method = HttpMethod.Get
                url("${apiConfig.baseUrl}/teams")
            }
        // body() takes its target type, List<TeamSummaryResponse>, from the function's declared
        // return type.
        return res.requireSuccess().body()
    }

    suspend fun get(id: String): TeamResponse {
        val res =
            authorizedApiClient.request {
                method = HttpMethod.Get
                // The id is placed into the path exactly as given, so "abc" yields
                // {baseUrl}/teams/abc.
                url("${apiConfig.baseUrl}/teams/$id")
            }
        return res.requireSuccess().body()
    }

    suspend fun create(name: String): TeamResponse {
        val res =
            authorizedApiClient.request {
                method = HttpMethod.Post
                url("${apiConfig.baseUrl}/teams")
                // The JSON content type is declared alongside the request object passed to
                // setBody; rename and join follow the same pattern.
                contentType(ContentType.Application.Json)
                setBody(CreateTeamRequest(name))
            }
        return res.requireSuccess().body()
    }

    suspend fun rename(
        id: String,
        name: String,
    ): TeamResponse {
        val res =
            authorizedApiClient.request {
                method = HttpMethod.Patch
                url("${apiConfig.baseUrl}/teams/$id")
                contentType(ContentType.Application.Json)
                setBody(RenameTeamRequest(name))
            }
        return res.requireSuccess().body()
    }

    suspend fun delete(id: String) {
        val res =
            authorizedApiClient.request {
                method = HttpMethod.Delete
                url("${apiConfig.baseUrl}/teams/$id")
            }
        // Only the status is checked here; any response body is left unread.
        res.requireSuccess()
    }

    suspend fun join(inviteCode: String): TeamResponse {
        val res =
            authorizedApiClient.request {
                method = HttpMethod.Post
                url("${apiConfig.baseUrl}/teams/join")
                contentType(ContentType.Application.Json)
                setBody(JoinTeamRequest(inviteCode))
            }
        return res.requireSuccess().body()
    }

    suspend fun leave(id: String) {
        val res =
            authorizedApiClient.request {
                // Leaving is a bodiless POST to a sub-path, unlike delete, which uses the DELETE
                // method on the team URL itself.
                method = HttpMethod.Post
                url("${apiConfig.baseUrl}/teams/$id/leave")
            }
        res.requireSuccess()
    }

    suspend fun setDefault(id: String) {
        val res =
            authorizedApiClient.request {
                method = HttpMethod.Post
                url("${apiConfig.baseUrl}/teams/$id/default")
            }
        res.requireSuccess()
    }

    suspend fun regenerateInviteCode(id: String): TeamResponse {
        val res =
            authorizedApiClient.request {
                method = HttpMethod.Post
                url("${apiConfig.baseUrl}/teams/$id/invite-code/regenerate")
            }
        // The team is returned as the server sends it after the invite code changes.
        return res.requireSuccess().body()
    }

    suspend fun removeMember(
        teamId: String,
        memberId: String,
    ) {
        val res =
            authorizedApiClient.request {
                method = HttpMethod.Delete
                // Both ids are interpolated into the path, team first, then member.
                url("${apiConfig.baseUrl}/teams/$teamId/members/$memberId")
            }
        res.requireSuccess()
    }
}
