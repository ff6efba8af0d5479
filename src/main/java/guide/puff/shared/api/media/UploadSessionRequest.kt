/*
 * Carries a MIME type and size in bytes under snake_case JSON keys.
 */
package guide.puff.shared.api.media

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadSessionRequest(
    @SerialName("mime_type") val mimeType: String,
    @SerialName("size_bytes") val sizeBytes: Long,
)
