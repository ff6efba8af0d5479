/*
 * Serializable payload for one map marker resource, mapping snake_case JSON keys onto the Kotlin
 * properties.
 */
package guide.puff.shared.api.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires markerId, species and updatedAt; other fields fall back to their defaults when
 * absent.
 */
@Serializable
data class MapMarkerResourcePayload(
    @SerialName("marker_id") val markerId: String,
    val species: String,
    val quantity: Int = 1,
    val age: String? = null,
    val sex: String? = null,
    val harvested: Boolean = false,
    @SerialName("game_category") val gameCategory: String? = null,
    @SerialName("updated_at") val updatedAt: String,
)
