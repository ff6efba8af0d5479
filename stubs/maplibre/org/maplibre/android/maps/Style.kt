// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android.maps

import android.graphics.drawable.Drawable
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

/**
 * A loaded style: the style JSON it was built from ([json]), plus the images, sources and layers
 * the app added to it. [layers] is in drawing order, the topmost last.
 */
class Style internal constructor(val json: String) {
    private val imageMap = linkedMapOf<String, Drawable>()
    private val sourceMap = linkedMapOf<String, Source>()
    private val layerList = mutableListOf<Layer>()

    val images: Map<String, Drawable> get() = imageMap.toMap()
    val sources: List<Source> get() = sourceMap.values.toList()
    val layers: List<Layer> get() = layerList.toList()

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        private var json: String? = null

        fun fromJson(json: String): Builder {
            this.json = json
            return this
        }

        internal fun build(): Style = Style(checkNotNull(json) { "Style.Builder has no style JSON" })
    }

    fun addImage(name: String, image: Drawable) {
        imageMap[name] = image
    }

    fun addSource(source: Source) {
        check(source.id !in sourceMap) { "Source ${source.id} already exists" }
        sourceMap[source.id] = source
    }

    fun getSource(id: String): Source? = sourceMap[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sourceMap[id] as? T

    fun addLayer(layer: Layer) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        layerList += layer
    }

    /** Puts [layer] just under the layer [below]; without that layer it goes on top. */
    fun addLayerBelow(layer: Layer, below: String) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        val index = layerList.indexOfFirst { it.id == below }
        if (index < 0) layerList += layer else layerList.add(index, layer)
    }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }
}
