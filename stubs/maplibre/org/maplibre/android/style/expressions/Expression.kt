// Stand-in for the MapLibre Android SDK renderer, which cannot run on the JVM: it keeps what the app hands it and draws nothing.
package org.maplibre.android.style.expressions

import org.json.JSONArray

/**
 * A style expression, kept as its operator and arguments; [toString] gives its style-spec JSON,
 * e.g. ["match",["get","activity"],"harvest","pin-harvest","pin-neutral"].
 */
class Expression private constructor(
    val operator: String,
    val arguments: List<Any?>,
) {
    /** One input → output pair of [match]. */
    class Stop(val input: Any, val output: Any)

    override fun toString(): String = toJson(this).toString()

    companion object {
        @JvmStatic
        fun get(key: String): Expression = Expression("get", listOf(key))

        @JvmStatic
        fun literal(value: String): Expression = Expression("literal", listOf(value))

        @JvmStatic
        fun stop(input: Any, output: Any): Stop = Stop(input, output)

        @JvmStatic
        fun match(input: Expression, defaultOutput: Expression, vararg stops: Stop): Expression =
            Expression(
                "match",
                listOf(input) + stops.flatMap { listOf(it.input, it.output) } + listOf(defaultOutput),
            )

        // A string literal is written as the bare string.
        private fun toJson(value: Any?): Any? =
            when {
                value is Expression && value.operator == "literal" && value.arguments.single() is String ->
                    value.arguments.single()
                value is Expression ->
                    JSONArray().put(value.operator).also { array -> value.arguments.forEach { array.put(toJson(it)) } }
                else -> value
            }
    }
}
