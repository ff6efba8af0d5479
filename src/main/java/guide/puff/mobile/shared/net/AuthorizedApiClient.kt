package guide.puff.mobile.shared.net

import guide.puff.mobile.shared.auth.TokenProvider
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode

/**
 * Request pipeline for calls that need a bearer token.
 *
 * Mechanism:
 *  1. Read [TokenProvider.currentAccessToken] and stamp it onto the request.
 *  2. Send. If the response is anything but `401`, return it as-is.
 *  3. If `401`, [TokenProvider.refreshAndGetAccessToken] is invoked. A null
 *     return means the refresh itself failed — the 401 is returned to the
 *     caller.
 *  4. If a new token came back, retry **exactly once** with the fresh bearer.
 *     The retry's outcome is the call-site's problem; not retried again.
 *
 * Concurrent 401s are not coalesced here; the client just exercises whatever
 * provider it's handed.
 */
class AuthorizedApiClient(
    private val httpClient: HttpClient,
    private val tokenProvider: TokenProvider,
) {

    suspend fun request(block: HttpRequestBuilder.() -> Unit): HttpResponse {
        val initialToken = tokenProvider.currentAccessToken()
        val response = httpClient.request {
            block()
            // With no stored token the first call goes out without a bearer; a 401 from it still
            // triggers the refresh below.
            if (initialToken != null) header(HttpHeaders.Authorization, "Bearer $initialToken")
        }

        if (response.status != HttpStatusCode.Unauthorized) return response

        // 401 → ask the provider for a fresh token. `null` means the refresh
        // failed; return the 401 to the caller. Don't retry.
        val freshToken = tokenProvider.refreshAndGetAccessToken() ?: return response

        // block() runs a second time to rebuild the request, so it must produce the same request
        // again. This response, even a second 401, is returned without another refresh.
        return httpClient.request {
            block()
            header(HttpHeaders.Authorization, "Bearer $freshToken")
        }
    }
}
