// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android.style.sources

import org.json.JSONObject
import org.maplibre.geojson.Feature

/**
 * A GeoJSON source: keeps the last GeoJSON text it was given ([geoJson]) and its features read
 * from it ([features]): a FeatureCollection's features, a single Feature, or a bare geometry.
 */
class GeoJsonSource(id: String, geoJson: String) : Source(id) {
    var geoJson: String = geoJson
        private set

    val features: List<Feature>
        get() {
            val root = JSONObject(geoJson)
            return when (root.optString("type")) {
                "FeatureCollection" -> {
                    val array = root.optJSONArray("features") ?: return emptyList()
                    List(array.length()) { Feature(array.getJSONObject(it)) }
                }
                "Feature" -> listOf(Feature(root))
                else -> listOf(Feature(JSONObject().put("type", "Feature").put("geometry", root)))
            }
        }

    fun setGeoJson(json: String) {
        geoJson = json
    }
}
