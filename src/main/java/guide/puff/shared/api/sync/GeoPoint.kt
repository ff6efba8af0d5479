/*
 * Serializable coordinate pair; JSON keys are lat and lon as named.
 */
package guide.puff.shared.api.sync

import kotlinx.serialization.Serializable

@Serializable
data class GeoPoint(
    val lat: Double,
    val lon: Double,
)
