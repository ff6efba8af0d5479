/*
 * Fetches map region data from the backend through the authorized client, building every URL from
 * the configured base URL. list and get decode the response body straight into DTOs, while locate
 * reads the status itself so that a 404 becomes null instead of a decoded body. boundaryGeoJson
 * makes the same request as get and turns the boundary field into a string.
 */
package guide.puff.mobile.shared.maps

import guide.puff.mobile.shared.net.ApiConfig
import guide.puff.mobile.shared.net.AuthorizedApiClient
import guide.puff.shared.api.maps.MapRegionDetailDto
import guide.puff.shared.api.maps.MapRegionSummaryDto
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class MapRegionApi(
    private val apiConfig: ApiConfig,
    private val authorizedApiClient: AuthorizedApiClient,
) {
    suspend fun list(): List<MapRegionSummaryDto> =
        authorizedApiClient.request {
            method = HttpMethod.Get
            url("${apiConfig.baseUrl}/map/regions")
        }.body()

    suspend fun get(code: String): MapRegionDetailDto =
        authorizedApiClient.request {
            method = HttpMethod.Get
            url("${apiConfig.baseUrl}/map/regions/$code")
        }.body()

    /// Region containing the point. Null when the API answers 404.
    suspend fun locate(lat: Double, lon: Double): MapRegionSummaryDto? {
        val response = authorizedApiClient.request {
            method = HttpMethod.Get
            url("${apiConfig.baseUrl}/map/regions/locate")
            parameter("lat", lat)
            parameter("lon", lon)
        }
        return when {
            // The 404 check comes first; any other non-2xx status falls to the else branch and
            // throws IllegalStateException naming the status.
            response.status == HttpStatusCode.NotFound -> null
            response.status.isSuccess() -> response.body()
            else -> error("GET /map/regions/locate: ${response.status}")
        }
    }

    /// Raw GeoJSON for one region's boundary, or null if the region has none.
    suspend fun boundaryGeoJson(code: String): String? = get(code).boundary?.toString()
}
