package guide.puff.shared.api.sync

import guide.puff.shared.model.Visibility
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One map marker as exchanged in sync payloads.
 *
 * Only [kind] and [updatedAt] are required; every other field has a default, so
 * payloads that omit them still parse.
 *
 * [location] and [geometry] are both kept nullable, so a payload that carries
 * neither parses anyway.
 */
@Serializable
data class MapMarkerPayload(
    val kind: String,
    @SerialName("updated_at") val updatedAt: String,
    val title: String? = null,
    val note: String? = null,
    val visibility: Visibility = Visibility.PRIVATE,
    val location: GeoPoint? = null,
    val geometry: JsonElement? = null,
    val activity: String? = null,
    val district: String? = null,
    @SerialName("nearest_settlement") val nearestSettlement: String? = null,
    @SerialName("event_at") val eventAt: String? = null,
    @SerialName("weather_snapshot") val weatherSnapshot: JsonElement? = null,
    @SerialName("team_id") val teamId: String? = null,
)
