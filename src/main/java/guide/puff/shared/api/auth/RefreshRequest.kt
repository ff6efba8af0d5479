package guide.puff.shared.api.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key stays "refresh_token"; renaming the property won't change the wire format.
 */
@Serializable
data class RefreshRequest(@SerialName("refresh_token") val refreshToken: String)
