/*
 * Describes one media asset as a kotlinx.serialization record, mapping each property to a
 * snake_case JSON key.
 */
package guide.puff.shared.api.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Storage key and checksum default to null, so input may omit them; the other four fields have no
 * default and must be present.
 */
@Serializable
data class MediaAssetPayload(
    @SerialName("mime_type")
    val mimeType: String,
    @SerialName("size_bytes")
    val sizeBytes: Long,
    @SerialName("upload_status")
    val uploadStatus: String,
    @SerialName("storage_key")
    val storageKey: String? = null,
    @SerialName("checksum_sha256")
    val checksumSha256: String? = null,
    @SerialName("updated_at")
    val updatedAt: String,
)
