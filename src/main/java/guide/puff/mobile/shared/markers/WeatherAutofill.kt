/*
 * Holds a weather summary text alongside a raw JSON string.
 */
package guide.puff.mobile.shared.markers

data class WeatherAutofill(
    val summary: String,
    val rawJson: String,
)
