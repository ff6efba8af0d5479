/*
 * Weather payload decoded by kotlinx.serialization; the fetch time stays an unparsed string from
 * key fetched_at.
 */
package guide.puff.shared.api.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WeatherResponse(
    val current: WeatherCurrentDto,
    val daily: List<WeatherDailyDto>,
    @SerialName("fetched_at") val fetchedAt: String,
)
