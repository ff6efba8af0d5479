/*
 * Holds a map's center coordinate with an integer zoom level.
 */
package guide.puff.mobile.shared.maps

data class MapCenter(
    val lat: Double,
    val lon: Double,
    val zoom: Int,
)
