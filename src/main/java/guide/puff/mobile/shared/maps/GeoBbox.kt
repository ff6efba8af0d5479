/*
 * Holds a longitude/latitude bounding box as its minimum and maximum corners.
 */
package guide.puff.mobile.shared.maps

data class GeoBbox(
    val minLon: Double,
    val minLat: Double,
    val maxLon: Double,
    val maxLat: Double,
)
