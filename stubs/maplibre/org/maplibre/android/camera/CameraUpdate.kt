// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android.camera

import org.maplibre.android.maps.MapLibreMap

/** A camera change, worked out against the map it is applied to. */
fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition?
}
