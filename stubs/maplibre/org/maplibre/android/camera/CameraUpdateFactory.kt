// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Projection
import kotlin.math.log2
import kotlin.math.max

object CameraUpdateFactory {
    /**
     * Centres [bounds] in the view and picks the largest zoom at which they fit inside it, [padding]
     * pixels in from each edge.
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate =
        CameraUpdate { map ->
            val (width, height) = map.viewSize()
            // Mercator units of a zoom-0 world, so the span at zoom z is span * 2^z pixels.
            val west = Projection.worldX(bounds.longitudeWest, 0.0)
            val east = Projection.worldX(bounds.longitudeEast, 0.0)
            val north = Projection.worldY(bounds.latitudeNorth, 0.0)
            val south = Projection.worldY(bounds.latitudeSouth, 0.0)
            val fitWidth = max(width - 2 * padding, 1).toDouble()
            val fitHeight = max(height - 2 * padding, 1).toDouble()
            val zoom =
                minOf(log2(fitWidth / max(east - west, 1e-9)), log2(fitHeight / max(south - north, 1e-9)))
                    .coerceIn(MapLibreMap.MIN_ZOOM, MapLibreMap.MAX_ZOOM)
            val center =
                LatLng(
                    Projection.latitudeAt((north + south) / 2, 0.0),
                    Projection.longitudeAt((west + east) / 2, 0.0),
                )
            CameraPosition(center, zoom)
        }
}
