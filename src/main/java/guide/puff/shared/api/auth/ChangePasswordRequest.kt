package guide.puff.shared.api.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both passwords travel in plain JSON; the server checks the old one.
 */
@Serializable
data class ChangePasswordRequest(
    @SerialName("old_password") val oldPassword: String,
    @SerialName("new_password") val newPassword: String,
)
