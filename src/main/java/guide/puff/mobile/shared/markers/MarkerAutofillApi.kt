/*
 * Fetches current weather and the nearby district and settlement for a coordinate through the
 * authorized client. Both calls send a GET under apiConfig.baseUrl with lat and lon query
 * parameters, pass the response through requireSuccess, then decode a typed body. Weather is also
 * reduced to a readable summary plus a JSON snapshot.
 */
package guide.puff.mobile.shared.markers

import guide.puff.mobile.shared.net.ApiConfig
import guide.puff.mobile.shared.net.AuthorizedApiClient
import guide.puff.mobile.shared.net.requireSuccess
import guide.puff.shared.api.geocoding.ReverseGeocodeResponse
import guide.puff.shared.api.weather.WeatherResponse
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class MarkerAutofillApi(
    private val apiConfig: ApiConfig,
    private val authorizedApiClient: AuthorizedApiClient,
) {
    /**
     * The summary joins the code label, temperature and wind speed; for example, code 2, 12.0 and
     * 3.5 give the second label, 12°C and 3.5 м/с wind.
     */
    suspend fun weather(lat: Double, lon: Double): WeatherAutofill {
        val response = authorizedApiClient.request {
            method = HttpMethod.Get
            url {
                takeFrom("${apiConfig.baseUrl}/weather")
                parameters.append("lat", lat.toString())
                parameters.append("lon", lon.toString())
            }
        }.requireSuccess()
        val body = response.body<WeatherResponse>()
        val current = body.current
        // Only these five fields go into rawJson, so any other WeatherResponse data is dropped.
        val raw = buildJsonObject {
            put("temperature_c", JsonPrimitive(current.temperatureC))
            put("wind_speed_ms", JsonPrimitive(current.windSpeedMs))
            put("precipitation_mm", JsonPrimitive(current.precipitationMm))
            put("weather_code", JsonPrimitive(current.weatherCode))
            put("fetched_at", JsonPrimitive(body.fetchedAt))
        }
        return WeatherAutofill(
            summary = "${weatherCodeSummary(current.weatherCode)}, " +
                "${formatNumber(current.temperatureC)}°C, " +
                "ветер ${formatNumber(current.windSpeedMs)} м/с",
            rawJson = raw.toString(),
        )
    }

    suspend fun place(lat: Double, lon: Double): PlaceAutofill {
        val response = authorizedApiClient.request {
            method = HttpMethod.Get
            url {
                takeFrom("${apiConfig.baseUrl}/geocode/reverse")
                parameters.append("lat", lat.toString())
                parameters.append("lon", lon.toString())
            }
        }.requireSuccess()
        val body = response.body<ReverseGeocodeResponse>()
        return PlaceAutofill(
            district = body.district,
            nearestSettlement = body.nearestSettlement,
        )
    }

    /**
     * Branches are checked top to bottom, so each bound covers codes above the previous one: 45
     * skips 0 and <= 3 and lands on <= 48, and anything above 99 yields a dash.
     */
    private fun weatherCodeSummary(code: Int): String = when {
        code == 0 -> "Ясно"
        code <= 3 -> "Облачно"
        code <= 48 -> "Туман"
        code <= 67 -> "Дождь"
        code <= 77 -> "Снег"
        code <= 82 -> "Ливень"
        code <= 99 -> "Гроза"
        else -> "—"
    }

    /**
     * Whole values lose the decimal part, so 12.0 gives 12 while 12.5 stays 12.5.
     */
    private fun formatNumber(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
}
