// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import kotlin.math.hypot

/**
 * The map behind a [MapView]: its camera, its [Style] and the listeners the app registers.
 * Camera changes take effect at once and then call the camera-idle listeners.
 */
class MapLibreMap internal constructor(private val mapView: MapView) {
    private val cameraIdleListeners = mutableListOf<OnCameraIdleListener>()
    private val mapClickListeners = mutableListOf<OnMapClickListener>()

    val projection: Projection = Projection(this)

    var cameraPosition: CameraPosition = CameraPosition.DEFAULT
        set(value) {
            field = value
            cameraIdleListeners.toList().forEach { it.onCameraIdle() }
        }

    /** The loaded style; null until [setStyle] has loaded one. */
    var style: Style? = null
        private set

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMapClickListener {
        /** Returns true when the click is consumed, which stops the later listeners. */
        fun onMapClick(point: LatLng): Boolean
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        cameraIdleListeners += listener
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        mapClickListeners += listener
    }

    fun moveCamera(update: CameraUpdate) {
        update.getCameraPosition(this)?.let { cameraPosition = it }
    }

    // No animation here: the camera lands on the new position at once.
    fun easeCamera(update: CameraUpdate) {
        moveCamera(update)
    }

    /** The style is built from the JSON at once and handed to [onLoaded] before this returns. */
    fun setStyle(builder: Style.Builder, onLoaded: Style.OnStyleLoaded) {
        val loaded = builder.build()
        style = loaded
        onLoaded.onStyleLoaded(loaded)
    }

    /**
     * Features of the named layers' GeoJSON sources whose points are drawn within [HIT_RADIUS_DP]
     * of [point]: upper layers first, nearest first within a layer. Layers hidden at the current
     * zoom (min/max zoom) are skipped; with no layer ids every layer is searched.
     */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val current = style ?: return emptyList()
        val radius = HIT_RADIUS_DP * mapView.resources.displayMetrics.density
        val zoom = cameraPosition.zoom
        return current.layers
            .asReversed()
            .filter { layerIds.isEmpty() || it.id in layerIds }
            .filter { zoom >= it.minZoom && zoom < it.maxZoom }
            .flatMap { layer ->
                val source = layer.sourceId?.let { current.getSource(it) } as? GeoJsonSource
                source?.features.orEmpty()
                    .mapNotNull { feature ->
                        val position = feature.pointLatLng() ?: return@mapNotNull null
                        val screen = projection.toScreenLocation(position)
                        val distance = hypot(screen.x - point.x, screen.y - point.y)
                        if (distance <= radius) feature to distance else null
                    }.sortedBy { it.second }
                    .map { it.first }
            }
    }

    internal fun viewSize(): Pair<Int, Int> {
        // A view that is not laid out yet is taken as screen-sized.
        if (mapView.width > 0 && mapView.height > 0) return mapView.width to mapView.height
        val metrics = mapView.resources.displayMetrics
        return metrics.widthPixels to metrics.heightPixels
    }

    /** A tap on the view at [point] (view pixels), handed to the click listeners as a LatLng. */
    internal fun click(point: PointF) {
        val latLng = projection.fromScreenLocation(point)
        for (listener in mapClickListeners.toList()) {
            if (listener.onMapClick(latLng)) break
        }
    }

    internal fun destroy() {
        cameraIdleListeners.clear()
        mapClickListeners.clear()
    }

    companion object {
        const val MIN_ZOOM = 0.0
        const val MAX_ZOOM = 25.5

        // How far from a drawn point a tap still hits it.
        const val HIT_RADIUS_DP = 24f
    }
}
