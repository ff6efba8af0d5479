// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android.geometry

/** A geographic point in degrees. */
data class LatLng(
    val latitude: Double,
    val longitude: Double,
)
