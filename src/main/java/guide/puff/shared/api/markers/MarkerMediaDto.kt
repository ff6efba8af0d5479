/*
 * Describes one media item attached to a marker as JSON data, mapping snake_case keys to
 * properties.
 */
package guide.puff.shared.api.markers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only downloadUrl has a default, so decoding throws if any other field is missing from the JSON.
 */
@Serializable
data class MarkerMediaDto(
    val id: String,
    @SerialName("media_id") val mediaId: String,
    val position: Int,
    @SerialName("download_url") val downloadUrl: String? = null,
    @SerialName("server_version") val serverVersion: Long,
    @SerialName("updated_at") val updatedAt: String,
)
