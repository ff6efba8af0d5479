// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** Builds layer properties under their style-spec names. */
object PropertyFactory {
    @JvmStatic
    fun iconImage(value: String): PropertyValue<String> = PropertyValue("icon-image", value)

    @JvmStatic
    fun iconImage(expression: Expression): PropertyValue<Expression> = PropertyValue("icon-image", expression)

    @JvmStatic
    fun iconAnchor(value: String): PropertyValue<String> = PropertyValue("icon-anchor", value)

    @JvmStatic
    fun iconAllowOverlap(value: Boolean): PropertyValue<Boolean> = PropertyValue("icon-allow-overlap", value)

    @JvmStatic
    fun iconIgnorePlacement(value: Boolean): PropertyValue<Boolean> = PropertyValue("icon-ignore-placement", value)

    @JvmStatic
    fun iconOpacity(value: Float): PropertyValue<Float> = PropertyValue("icon-opacity", value)

    /** [color] is an Android colour int. */
    @JvmStatic
    fun lineColor(color: Int): PropertyValue<Int> = PropertyValue("line-color", color)

    @JvmStatic
    fun lineWidth(value: Float): PropertyValue<Float> = PropertyValue("line-width", value)

    @JvmStatic
    fun lineJoin(value: String): PropertyValue<String> = PropertyValue("line-join", value)
}
