// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android.style.layers

/** One layout or paint property: its style name (e.g. "icon-image") and value. */
data class PropertyValue<T>(
    val name: String,
    val value: T,
)
