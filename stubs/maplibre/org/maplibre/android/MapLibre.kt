// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android

import android.content.Context

/** The SDK entry point; [getInstance] must run before a MapView is made. */
class MapLibre private constructor(val context: Context) {
    companion object {
        @Volatile
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
