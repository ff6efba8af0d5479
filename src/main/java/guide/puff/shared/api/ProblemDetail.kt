package guide.puff.shared.api

import kotlinx.serialization.Serializable

/**
 * Error body of a failed request (RFC 7807 problem details). Both keys may be absent, so each
 * falls back to null.
 */
@Serializable
data class ProblemDetail(
    val title: String? = null,
    val detail: String? = null,
)
