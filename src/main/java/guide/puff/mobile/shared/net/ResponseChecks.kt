package guide.puff.mobile.shared.net

import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

/**
 * Gate a sync HTTP response: pass 2xx through, fail non-2xx as
 * [SyncHttpException] carrying the status.
 */
fun HttpResponse.requireSuccess(): HttpResponse {
    // Any status outside 200–299 throws, redirects included; a 304 becomes SyncHttpException(304).
    if (!status.isSuccess()) throw SyncHttpException(status.value)
    return this
}
