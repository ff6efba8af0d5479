/*
 * Carries a download URL and its expiry time, mapped to snake_case JSON keys.
 */
package guide.puff.shared.api.media

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DownloadUrlResponse(
    @SerialName("download_url") val downloadUrl: String,
    @SerialName("expires_at") val expiresAt: String,
)
