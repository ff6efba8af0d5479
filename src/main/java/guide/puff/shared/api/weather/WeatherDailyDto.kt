/*
 * Holds one day's forecast decoded from JSON, mapping unit-suffixed snake_case keys onto camelCase
 * properties.
 */
package guide.puff.shared.api.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The date stays a raw string, since nothing here parses or checks its format.
 */
@Serializable
data class WeatherDailyDto(
    val date: String,
    @SerialName("temperature_max_c") val temperatureMaxC: Double,
    @SerialName("temperature_min_c") val temperatureMinC: Double,
    @SerialName("precipitation_sum_mm") val precipitationSumMm: Double,
    @SerialName("weather_code") val weatherCode: Int,
)
