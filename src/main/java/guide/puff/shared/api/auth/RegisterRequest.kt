package guide.puff.shared.api.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * displayName is always sent, under the key "display_name".
 */
@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    @SerialName("display_name") val displayName: String,
)
