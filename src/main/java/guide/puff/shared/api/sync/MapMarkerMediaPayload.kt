/*
 * Describes one sync link between a map marker and a media item as a serializable record.
 */
package guide.puff.shared.api.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three keys use snake_case names; position may be missing on decode and then becomes 0.
 */
@Serializable
data class MapMarkerMediaPayload(
    @SerialName("marker_id") val markerId: String,
    @SerialName("media_id") val mediaId: String,
    val position: Int = 0,
    @SerialName("updated_at") val updatedAt: String,
)
