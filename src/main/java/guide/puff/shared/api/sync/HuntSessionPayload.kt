/*
 * Serializable session record that maps camelCase properties to snake_case JSON keys through
 * SerialName; startedAt and updatedAt are required, and the other fields default to null when
 * their keys are absent.
 */
package guide.puff.shared.api.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * weatherSnapshot is kept as a raw JsonElement, so any JSON shape passes through unparsed.
 */
@Serializable
data class HuntSessionPayload(
    @SerialName("started_at") val startedAt: String,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("region_label") val regionLabel: String? = null,
    @SerialName("track_distance_m") val trackDistanceM: Double? = null,
    @SerialName("weather_snapshot") val weatherSnapshot: JsonElement? = null,
    val summary: String? = null,
    @SerialName("updated_at") val updatedAt: String,
)
