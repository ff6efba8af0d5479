// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android.style.layers

/**
 * A style layer drawing the source [sourceId]; it keeps the properties set on it, by name
 * (e.g. "icon-image"). It is shown at zooms from [minZoom] up to, not including, [maxZoom].
 */
abstract class Layer(val id: String, val sourceId: String?) {
    private val propertyMap = linkedMapOf<String, PropertyValue<*>>()

    val properties: Map<String, PropertyValue<*>> get() = propertyMap.toMap()

    var minZoom: Float = 0f
    var maxZoom: Float = 24f

    protected fun setProperties(properties: Array<out PropertyValue<*>>) {
        for (property in properties) {
            propertyMap[property.name] = property
        }
    }
}
