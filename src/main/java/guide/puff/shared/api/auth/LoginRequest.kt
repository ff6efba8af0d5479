package guide.puff.shared.api.auth

import kotlinx.serialization.Serializable

/**
 * JSON keys come from the property names.
 */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)
