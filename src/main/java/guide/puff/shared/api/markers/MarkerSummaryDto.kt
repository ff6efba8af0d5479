/*
 * Carries a marker summary as a kotlinx-serializable value, mapping snake_case JSON keys onto
 * Kotlin properties through @SerialName.
 */
package guide.puff.shared.api.markers

import guide.puff.shared.api.sync.GeoPoint
import guide.puff.shared.model.Visibility
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without defaults (id, kind, ownerId, visibility, serverVersion, updatedAt) must
 * appear in decoded JSON or decoding throws; the rest become null or an empty list when absent.
 */
@Serializable
data class MarkerSummaryDto(
    val id: String,
    val kind: String,
    @SerialName("owner_id") val ownerId: String,
    val location: GeoPoint? = null,
    val title: String? = null,
    @SerialName("fallback_species") val fallbackSpecies: String? = null,
    val visibility: Visibility,
    val activity: String? = null,
    @SerialName("event_at") val eventAt: String? = null,
    @SerialName("server_version") val serverVersion: Long,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("team_id") val teamId: String? = null,
    @SerialName("game_categories") val gameCategories: List<String> = emptyList(),
)
