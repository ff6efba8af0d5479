// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/** Where the camera looks ([target]) and how close ([zoom]). */
data class CameraPosition(
    val target: LatLng?,
    val zoom: Double,
) {
    class Builder {
        private var target: LatLng? = null
        private var zoom: Double = 0.0

        fun target(target: LatLng?): Builder {
            this.target = target
            return this
        }

        fun zoom(zoom: Double): Builder {
            this.zoom = zoom
            return this
        }

        fun build(): CameraPosition = CameraPosition(target, zoom)
    }

    companion object {
        @JvmField
        val DEFAULT: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
    }
}
