/*
 * Holds one current weather reading decoded from JSON whose snake_case keys name their units.
 */
package guide.puff.shared.api.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is missing.
 */
@Serializable
data class WeatherCurrentDto(
    @SerialName("temperature_c") val temperatureC: Double,
    @SerialName("wind_speed_ms") val windSpeedMs: Double,
    @SerialName("precipitation_mm") val precipitationMm: Double,
    @SerialName("weather_code") val weatherCode: Int,
)
