package guide.puff.shared.api.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer of login, register, refresh and password change. Both tokens are required; the refresh
 * token may be a new one, replacing the old.
 */
@Serializable
data class AuthTokensResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
)
