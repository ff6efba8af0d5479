package guide.puff.shared.api.geocoding

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Structured reverse-geocode result.
 */
@Serializable
data class ReverseGeocodeResponse(
    val district: String? = null,
    @SerialName("nearest_settlement") val nearestSettlement: String? = null,
)
