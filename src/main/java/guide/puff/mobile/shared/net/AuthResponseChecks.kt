package guide.puff.mobile.shared.net

import guide.puff.shared.api.ProblemDetail
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

/**
 * Auth flow analog of [requireSuccess]: 2xx passes through; anything else is
 * decoded as a [ProblemDetail] and surfaced as an [AuthException] whose
 * message is the `detail` field (falling back to `title`, then a bare
 * HTTP code).
 */
suspend fun HttpResponse.requireAuthSuccess(): HttpResponse {
    if (status.isSuccess()) return this
    // A body that isn't a ProblemDetail, such as HTML or empty, yields null instead of throwing,
    // so a 503 still ends as "HTTP 503".
    val problem = runCatching { body<ProblemDetail>() }.getOrNull()
    val message = problem?.detail
        ?: problem?.title
        ?: "HTTP ${status.value}"
    throw AuthException(message)
}
