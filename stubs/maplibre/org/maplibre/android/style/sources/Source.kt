// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android.style.sources

/** A data source of the style, named by [id]. */
abstract class Source(val id: String)
