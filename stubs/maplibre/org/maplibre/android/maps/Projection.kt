// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.geometry.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Screen pixels <-> geographic points, Web Mercator around the camera target: the target sits at
 * the centre of the view and the world is [TILE_SIZE] * 2^zoom pixels wide. The two conversions
 * are exact inverses of each other.
 */
class Projection internal constructor(private val map: MapLibreMap) {
    fun toScreenLocation(latLng: LatLng): PointF {
        val camera = map.cameraPosition
        val target = camera.target ?: LatLng(0.0, 0.0)
        val (width, height) = map.viewSize()
        val x = worldX(latLng.longitude, camera.zoom) - worldX(target.longitude, camera.zoom) + width / 2.0
        val y = worldY(latLng.latitude, camera.zoom) - worldY(target.latitude, camera.zoom) + height / 2.0
        return PointF(x.toFloat(), y.toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val camera = map.cameraPosition
        val target = camera.target ?: LatLng(0.0, 0.0)
        val (width, height) = map.viewSize()
        val x = point.x - width / 2.0 + worldX(target.longitude, camera.zoom)
        val y = point.y - height / 2.0 + worldY(target.latitude, camera.zoom)
        return LatLng(latitudeAt(y, camera.zoom), longitudeAt(x, camera.zoom))
    }

    companion object {
        const val TILE_SIZE = 512.0

        // Web Mercator's latitude limit, where the world becomes square.
        private const val MAX_LATITUDE = 85.05112878

        private fun worldSize(zoom: Double): Double = TILE_SIZE * 2.0.pow(zoom)

        internal fun worldX(longitude: Double, zoom: Double): Double = (longitude + 180.0) / 360.0 * worldSize(zoom)

        internal fun worldY(latitude: Double, zoom: Double): Double {
            val phi = latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE) * PI / 180.0
            return (1.0 - ln(tan(PI / 4 + phi / 2)) / PI) / 2.0 * worldSize(zoom)
        }

        internal fun longitudeAt(x: Double, zoom: Double): Double = x / worldSize(zoom) * 360.0 - 180.0

        internal fun latitudeAt(y: Double, zoom: Double): Double {
            val n = PI * (1.0 - 2.0 * y / worldSize(zoom))
            return (2.0 * atan(exp(n)) - PI / 2) * 180.0 / PI
        }
    }
}
