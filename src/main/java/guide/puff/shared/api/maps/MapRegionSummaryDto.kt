/*
 * Serializable summary of one map region; nameRu and sizeBytes map to the JSON keys name_ru and
 * size_bytes.
 */
package guide.puff.shared.api.maps

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MapRegionSummaryDto(
    val code: String,
    @SerialName("name_ru")
    val nameRu: String,
    @SerialName("size_bytes")
    val sizeBytes: Long,
    val version: String
)
