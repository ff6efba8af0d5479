package guide.puff.mobile.androidapp

import guide.puff.mobile.shared.maps.MapRegionApi
import guide.puff.mobile.shared.maps.OfflineMapDownloadState
import java.io.File

/**
 * Reads (and caches) each region's boundary GeoJSON, keyed by region code.
 *
 * Read order per region: the already-written `<code>.boundary.json` next to the region's
 * tiles file, else the boundary fetched from [MapRegionApi] and then cached. A region with
 * no resolvable boundary is absent from the map.
 */
internal suspend fun boundaryGeoJsonMap(
    regions: List<OfflineMapDownloadState>,
    api: MapRegionApi,
): Map<String, String> =
    regions.mapNotNull { state ->
        val regionCode = state.regionCode
        // For example, tiles at /x/ab.pmtiles give the cache file /x/ab.boundary.json.
        val cached = File(state.filePath).resolveSibling("$regionCode.boundary.json")
        val geoJson = when {
            cached.exists() -> cached.readText()
            else -> runCatching { api.boundaryGeoJson(regionCode) }.getOrNull()
                ?.also { runCatching { cached.writeText(it) } }
        }
        geoJson?.let { regionCode to it }
    }.toMap()
