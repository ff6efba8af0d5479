// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.geojson

import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

/** One GeoJSON Feature, read from its JSON object. */
class Feature internal constructor(private val json: JSONObject) {
    /** The property's value when it is a string, else null (absent, null, number ...). */
    fun getStringProperty(name: String): String? = json.optJSONObject("properties")?.opt(name) as? String

    fun toJson(): String = json.toString()

    // A Point geometry's position; null for any other geometry.
    internal fun pointLatLng(): LatLng? {
        val geometry = json.optJSONObject("geometry") ?: return null
        if (geometry.optString("type") != "Point") return null
        val coordinates = geometry.optJSONArray("coordinates") ?: return null
        return LatLng(coordinates.getDouble(1), coordinates.getDouble(0))
    }

    override fun toString(): String = toJson()
}
