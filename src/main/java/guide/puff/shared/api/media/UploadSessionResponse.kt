/*
 * Carries a media ID, upload URL and expiry, all strings under snake_case JSON keys.
 */
package guide.puff.shared.api.media

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadSessionResponse(
    @SerialName("media_id") val mediaId: String,
    @SerialName("upload_url") val uploadUrl: String,
    @SerialName("expires_at") val expiresAt: String,
)
