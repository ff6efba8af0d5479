package guide.puff.shared.api.markers

import guide.puff.shared.api.sync.GeoPoint
import guide.puff.shared.model.Visibility
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Полное состояние марки: ресурсы, медиа, снимок погоды, имя автора.
 */
@Serializable
data class MarkerDetailDto(
    val id: String,
    val kind: String,
    @SerialName("owner_id") val ownerId: String,
    val location: GeoPoint? = null,
    val title: String? = null,
    val note: String? = null,
    val visibility: Visibility,
    val activity: String? = null,
    val district: String? = null,
    @SerialName("nearest_settlement") val nearestSettlement: String? = null,
    @SerialName("event_at") val eventAt: String? = null,
    @SerialName("weather_snapshot") val weatherSnapshot: JsonElement? = null,
    @SerialName("server_version") val serverVersion: Long,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("team_id") val teamId: String? = null,
    val resources: List<MarkerResourceDto>,
    val media: List<MarkerMediaDto>,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("owner_name") val ownerName: String? = null,
)
