/*
 * Holds one map region's details as decoded by kotlinx.serialization, keeping the region boundary
 * as untyped JSON.
 */
package guide.puff.shared.api.maps

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field except boundary has no default, so decoding fails if any of those keys, such as
 * size_bytes, is missing.
 */
@Serializable
data class MapRegionDetailDto(
    val code: String,
    @SerialName("name_ru") val nameRu: String,
    @SerialName("pmtiles_url") val pmtilesUrl: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    val version: String,
    /** Region boundary as raw JSON, if present. */
    val boundary: JsonElement? = null,
)
