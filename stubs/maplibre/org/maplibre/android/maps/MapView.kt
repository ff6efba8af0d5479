// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot

/**
 * The map's view. Its [MapLibreMap] becomes ready on the main looper's next turn after the view is
 * made; from then on [getMapAsync] answers at once. A tap (ACTION_DOWN then ACTION_UP within the
 * touch slop) reaches the map-click listeners as the LatLng under it.
 */
class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private var ready = false
    private var destroyed = false
    private val pending = mutableListOf<OnMapReadyCallback>()
    private var downAt: PointF? = null

    init {
        isClickable = true
        Handler(Looper.getMainLooper()).post {
            if (!destroyed) {
                ready = true
                val callbacks = pending.toList()
                pending.clear()
                callbacks.forEach { it.onMapReady(map) }
            }
        }
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        if (ready) callback.onMapReady(map) else pending += callback
    }

    // The lifecycle calls are taken and only onDestroy has an effect: the map stops answering.
    fun onCreate(savedInstanceState: Bundle?) {}

    fun onStart() {}

    fun onResume() {}

    fun onPause() {}

    fun onStop() {}

    fun onDestroy() {
        destroyed = true
        pending.clear()
        map.destroy()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downAt = PointF(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                val down = downAt
                downAt = null
                val slop = ViewConfiguration.get(context).scaledTouchSlop
                if (down != null && ready && !destroyed && hypot(event.x - down.x, event.y - down.y) <= slop) {
                    map.click(PointF(event.x, event.y))
                }
            }
            MotionEvent.ACTION_CANCEL -> downAt = null
        }
        return true
    }
}
