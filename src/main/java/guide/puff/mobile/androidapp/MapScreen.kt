/*
 * Shows a MapLibre map in Compose whose vector tiles come from PMTiles archives served through a
 * local tile server: the downloaded region files when any exist, otherwise an HTTP stream of the
 * first catalog region. MapScreen loads the region catalog, observes downloads, picks the tile
 * sources and chooses between an error toast, a spinner and the map; it also turns camera stops
 * into a download offer for the region under the camera. RegionMap owns the readers, the tile
 * server and the MapView. Its update block first installs the style once the zoom metadata is
 * known, then on later passes pushes markers, the ghost pin and outlines into GeoJSON sources and
 * reframes the camera. The private helpers build GeoJSON and style JSON as plain strings, with
 * text escaped through jsonString.
 */
package guide.puff.mobile.androidapp

import android.graphics.Color
import android.os.Bundle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import guide.puff.mobile.shared.maps.ByteRangeSource
import guide.puff.mobile.shared.maps.FileByteRangeSource
import guide.puff.mobile.shared.maps.GeoBbox
import guide.puff.mobile.shared.maps.HttpByteRangeSource
import guide.puff.mobile.shared.maps.MapCenter
import guide.puff.mobile.shared.maps.MapRegionApi
import guide.puff.mobile.shared.maps.OfflineMapRepository
import guide.puff.mobile.shared.maps.PmtilesReader
import guide.puff.mobile.shared.maps.ZoomRange
import guide.puff.mobile.shared.markers.MarkerListItem
import guide.puff.shared.api.maps.MapRegionDetailDto
import guide.puff.shared.api.maps.MapRegionSummaryDto
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

// Отступ (в пикселях) при кадрировании камеры по границам точек или региона.
private const val FIT_BOUNDS_PADDING_PX = 80

// Зум камеры, когда на карте ровно одна точка.
private const val DEFAULT_ZOOM = 12.0

// Зум снимка камеры, с которого под камерой ищется регион для предложения скачать офлайн-карту.
private const val DOWNLOAD_OFFER_MIN_ZOOM = 7.0

// Дебаунс после остановки камеры перед поиском региона под её центром.
private const val LOCATE_DEBOUNCE_MS = 600L

/**
 * Maps each icon-image name used by the symbol layers to a drawable; every entry is registered
 * into the style before the layers that refer to these names are added.
 */
private val PIN_DRAWABLES: Map<String, Int> =
    mapOf(
        PIN_HARVEST to R.drawable.pin_harvest,
        PIN_OBSERVATION to R.drawable.pin_observation,
        PIN_RUMOR to R.drawable.pin_rumor,
        PIN_NEUTRAL to R.drawable.pin_neutral,
    )

// Карта зоны: тайлы — из локальных PMTiles-архивов скачанных регионов; без скачанных — поток
// первого региона каталога. Поверх — слой пинов [markers] и призрачный пин [pendingLocation].
//
// Камера перекадрируется по точкам только при смене [fitKey], а не при каждом новом списке [markers].
@Composable
fun MapScreen(
    httpClient: HttpClient,
    mapRegionApi: MapRegionApi,
    markers: List<MarkerListItem>?,
    offlineMapRepository: OfflineMapRepository,
    modifier: Modifier = Modifier,
    pendingLocation: Pair<Double, Double>? = null,
    fitKey: Any? = Unit,
    // Тап по карте вне пинов: координаты точки на поверхности.
    onMapClick: (lat: Double, lon: Double) -> Unit = { _, _ -> },
    // Тап по пину: `id` из properties фичи под тапом.
    onMarkerClick: (id: String) -> Unit = {},
) {
    // Null means the catalog is not loaded yet; an empty list means it loaded with no regions,
    // which leaves fallbackCode null.
    var catalog by remember { mutableStateOf<List<MapRegionSummaryDto>?>(null) }
    // Holds the failure text of either the catalog request or the fallback region request; nothing
    // here clears it once it is set.
    var catalogError by remember { mutableStateOf<String?>(null) }
    // Stays null until the repository flow emits, which is how the screen tells "not known yet"
    // apart from "nothing downloaded".
    val downloads by offlineMapRepository.observeAllDownloads().collectAsState(initial = null)

    // Скачивания, с которыми экран открылся: первый список запоминается как исходный, чтобы не
    // перекадрировать камеру на уже скачанный ранее регион.
    var initialDownloadKeys by remember { mutableStateOf<Set<String>?>(null) }
    // Reruns on each emission, but only the first non-null list is captured.
    LaunchedEffect(downloads) {
        if (initialDownloadKeys == null && downloads != null) {
            // A key joins region code and download time, e.g. code "ab" downloaded at 17 gives
            // "ab17", so downloading the same region again yields a new key.
            initialDownloadKeys = downloads!!.mapTo(mutableSetOf()) { "${it.regionCode}${it.downloadedAt}" }
        }
    }

    // Keyed on Unit, so it runs once while the screen stays in composition; a thrown exception
    // becomes the error text.
    LaunchedEffect(Unit) {
        try {
            catalog = mapRegionApi.list()
        } catch (e: Exception) {
            catalogError = "Не удалось загрузить каталог регионов: ${e.message}"
        }
    }

    // Регион каталога для потоковой карты нужен, только когда нет ни одного скачанного региона.
    val downloadsEmpty = downloads.isNullOrEmpty()
    // Falls back to the first catalog entry only once downloads are known to be empty; while
    // downloads is still null no stream region is chosen.
    val fallbackCode =
        if (downloads != null && downloadsEmpty) {
            catalog?.firstOrNull()?.code
        } else {
            null
        }

    // Detail of the fallback region; its pmtilesUrl feeds the HTTP byte-range source.
    var streamingDetail by remember { mutableStateOf<MapRegionDetailDto?>(null) }

    // Контуры скачанных регионов по коду региона; читаются на IO.
    var boundaries by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Recomputed on every downloads emission; the previous map stays in place until the new one is
    // assigned, and a null list leaves it untouched.
    LaunchedEffect(downloads) {
        val archives = downloads ?: return@LaunchedEffect
        boundaries =
            withContext(Dispatchers.IO) {
                boundaryGeoJsonMap(archives, mapRegionApi)
            }
    }

    // Clearing first keeps the detail of an earlier code from being shown while the new one loads;
    // when fallbackCode turns null because a download appeared, the detail is dropped and nothing
    // is fetched.
    LaunchedEffect(fallbackCode) {
        streamingDetail = null
        val code = fallbackCode ?: return@LaunchedEffect
        runCatching { mapRegionApi.get(code) }
            .onSuccess { streamingDetail = it }
            .onFailure { catalogError = "Не удалось загрузить регион карты: ${it.message}" }
    }

    // Предложение скачать офлайн-карту: после остановки камеры (с дебаунсом) ищется регион под её
    // центром. Уже скачанный регион той же версии не предлагается.
    var cameraIdle by remember { mutableStateOf<CameraIdle?>(null) }
    // Result of locate for the last idle snapshot; null when zoomed out below the threshold or
    // when the lookup failed.
    var regionUnderCamera by remember { mutableStateOf<MapRegionSummaryDto?>(null) }
    // Закрытые пользователем плашки живут только в пределах сессии экрана.
    var dismissedRegions by remember { mutableStateOf<Set<String>>(emptySet()) }
    // A new idle snapshot cancels the running effect, including its delay, so only a stop that
    // lasts 600 ms without another one triggers locate; e.g. idle at zoom 6.5 clears the banner at
    // once with no request, idle at zoom 9 waits and then queries.
    LaunchedEffect(cameraIdle) {
        val idle = cameraIdle ?: return@LaunchedEffect
        if (idle.zoom < DOWNLOAD_OFFER_MIN_ZOOM) {
            regionUnderCamera = null
            return@LaunchedEffect
        }
        delay(LOCATE_DEBOUNCE_MS)
        // runCatching turns any lookup failure into null, so a failed request simply hides the
        // banner.
        regionUnderCamera = runCatching { mapRegionApi.locate(idle.lat, idle.lon) }.getOrNull()
    }

    // Dismissal is by region code, so a dismissed region stays hidden at every version until the
    // screen leaves composition.
    val bannerRegion = regionUnderCamera?.takeIf { it.code !in dismissedRegions }
    // Pairs the region with its existing download, or with null when none exists; e.g. catalog
    // version 3 against a download with fileVersion 2 gives an update offer, equal versions give
    // no offer.
    val offer =
        bannerRegion?.let { region ->
            val downloaded = downloads?.firstOrNull { it.regionCode == region.code }
            if (downloaded == null || downloaded.fileVersion != region.version) {
                region to downloaded
            } else {
                null
            }
        }

    // An error toast shows only when nothing is downloaded and a request failed. The map shows
    // when downloads exist, or when the catalog is in and either there is no fallback code or its
    // detail has arrived. The spinner covers everything else.
    Box(modifier = modifier) {
        if (downloadsEmpty && catalogError != null) {
            PuffToast(
                catalogError.orEmpty(),
                Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 16.dp, top = 16.dp, end = 80.dp),
            )
        } else if (downloads != null &&
            (!downloadsEmpty || (catalog != null && (fallbackCode == null || streamingDetail != null)))
        ) {
            // With downloads empty this branch normally means the catalog was empty, because a
            // non-null fallbackCode only passes the check above once streamingDetail is set.
            if (downloadsEmpty && streamingDetail == null) {
                PuffToast(
                    "Нет доступных регионов карты",
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 16.dp, top = 16.dp, end = 80.dp),
                    BadgeTone.Neutral,
                )
            } else {
                // Каждый скачанный регион — отдельный PMTiles-архив, свежие первыми. Без скачанных —
                // поток одного региона каталога.
                val ready = downloads.orEmpty().sortedByDescending { it.downloadedAt }
                // Ключ набора источников: у скачанных — код, путь и время скачивания, у потока — код региона.
                val styleKey =
                    if (ready.isNotEmpty()) {
                        // Lists compare by value, so a recomposition with the same downloads keeps
                        // an equal key and rebuilds neither sources, readers nor style.
                        ready.map { listOf(it.regionCode, it.filePath, it.downloadedAt) }
                    } else {
                        // The non-null assertion rests on the branch condition: empty downloads
                        // reach this point only with streamingDetail set.
                        listOf(streamingDetail!!.code)
                    }
                // Remembered on styleKey so byte-range sources survive recompositions; a new key
                // creates new sources and, through RegionMap, new readers and a new tile server.
                val sources: List<ByteRangeSource> =
                    remember(styleKey) {
                        if (ready.isNotEmpty()) {
                            ready.map { FileByteRangeSource(it.filePath) }
                        } else {
                            listOf(HttpByteRangeSource(httpClient, streamingDetail!!.pmtilesUrl))
                        }
                    }
                // One entry per ready region, in the same newest-first order as sources and
                // readers, null where boundaries has no entry yet; regionOutlinesGeoJson pairs
                // these with bboxes by index.
                val boundaryGeoJsons = ready.map { boundaries[it.regionCode] }
                val firstReadyKey =
                    ready.firstOrNull()?.let { "${it.regionCode}${it.downloadedAt}" }
                // Only a download newer than those present at screen start anchors the camera: the
                // newest key must be absent from initialDownloadKeys, and while that set is still
                // null the check is not false, so there is no anchor.
                val viewportAnchor =
                    if (firstReadyKey != null && initialDownloadKeys?.contains(firstReadyKey) == false) {
                        firstReadyKey
                    } else {
                        null
                    }

                RegionMap(
                    sources = sources,
                    styleKey = styleKey,
                    showBoundaries = ready.isNotEmpty(),
                    boundaryGeoJsons = boundaryGeoJsons,
                    viewportAnchor = viewportAnchor,
                    markers = markers,
                    pendingLocation = pendingLocation,
                    fitKey = fitKey,
                    onMapClick = onMapClick,
                    onMarkerClick = onMarkerClick,
                    onCameraIdle = { cameraIdle = it },
                )
            }
        } else {
            // Shown while downloads, the catalog or the fallback region detail is still loading.
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }

        // Плашка скачивания или обновления региона под камерой поверх карты.
        offer?.let { (region, downloaded) ->
            RegionDownloadBanner(
                region,
                downloaded,
                { dismissedRegions = dismissedRegions + region.code },
                Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 16.dp, top = 16.dp, end = 80.dp),
            )
        }
    }
}

/**
 * Hosts the MapView and keeps it in step with composition state; the applied* holders record what
 * update already did, so repeated recompositions neither reinstall the style nor move the camera
 * again. Update reads these holders, so writing one schedules another update pass.
 */
@Composable
private fun RegionMap(
    sources: List<ByteRangeSource>,
    styleKey: Any,
    showBoundaries: Boolean,
    boundaryGeoJsons: List<String?>,
    viewportAnchor: String?,
    markers: List<MarkerListItem>?,
    pendingLocation: Pair<Double, Double>?,
    fitKey: Any?,
    onMapClick: (Double, Double) -> Unit,
    onMarkerClick: (String) -> Unit,
    onCameraIdle: (CameraIdle) -> Unit,
) {
    // Читатели и сервер тайлов пересоздаются только при смене набора источников.
    val readers = remember(styleKey) { sources.map { PmtilesReader(it) } }
    // Keyed on readers, so a new source set gets a new server.
    val routedServer = remember(readers) { PmtilesTileServer(readers) }
    // These metadata holders reset to null whenever readers change, which blocks style
    // installation until the new archives' zoom range has been read.
    var archiveCenter by remember(readers) { mutableStateOf<MapCenter?>(null) }
    var zoomRange by remember(readers) { mutableStateOf<ZoomRange?>(null) }
    var regionBboxes by remember(readers) { mutableStateOf<List<GeoBbox?>?>(null) }
    // The listeners are attached once in the factory; reading callbacks through these holders
    // makes them call the latest lambdas instead of the ones captured at creation.
    val currentOnMapClick by rememberUpdatedState(onMapClick)
    val currentOnMarkerClick by rememberUpdatedState(onMarkerClick)
    val currentOnCameraIdle by rememberUpdatedState(onCameraIdle)

    // Set asynchronously by getMapAsync; update returns early until then and runs again once it is
    // set, because it reads this state.
    var mapLibreMap by remember { mutableStateOf<MapLibreMap?>(null) }
    // Null means this composable has never framed the camera, which the empty-points branch relies
    // on.
    var appliedFitKey by remember { mutableStateOf<Any?>(null) }
    var appliedViewportAnchor by remember { mutableStateOf<String?>(null) }
    // Compared with styleKey so the style is installed once per source set.
    var appliedStyleKey by remember { mutableStateOf<Any?>(null) }

    // start runs on each new server, and Compose runs the returned disposable when routedServer
    // changes or RegionMap leaves composition.
    DisposableEffect(routedServer) {
        routedServer.start()
        RegionMapDisposable(routedServer)
    }

    // Метаданные архивов: центр первого читаемого, общий диапазон зумов и bbox каждого региона
    // (null для нечитаемого архива).
    LaunchedEffect(readers) {
        // Each archive is read inside runCatching, so an unreadable archive yields null in its
        // slot without stopping the rest, and positions stay aligned with readers.
        val metas =
            readers.map { reader ->
                runCatching { Triple(reader.center(), reader.zoomRange(), reader.bbox()) }.getOrNull()
            }
        val loaded = metas.filterNotNull()
        archiveCenter = loaded.firstOrNull()?.first
        // Takes the smallest minimum and the smallest maximum across readable archives, e.g.
        // ranges 0–14 and 2–12 give 0–12; null when no archive was readable, in which case no
        // style is ever installed.
        zoomRange =
            loaded.takeIf { it.isNotEmpty() }?.let { list ->
                ZoomRange(list.minOf { it.second.min }, list.minOf { it.second.max })
            }
        // Unlike archiveCenter, nulls are kept so index i still matches boundaryGeoJsons[i].
        regionBboxes = metas.map { it?.third }
    }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            MapLibre.getInstance(ctx)
            MapView(ctx).apply {
                // The view is moved to the resumed state here and taken back down in onRelease;
                // nothing else in this code drives its lifecycle.
                onCreate(Bundle())
                onStart()
                onResume()
                getMapAsync { map ->
                    mapLibreMap = map
                    // Снимок покоя камеры — основа поиска региона под камерой.
                    map.addOnCameraIdleListener {
                        val cameraPosition = map.cameraPosition
                        // A camera without a target produces no idle snapshot.
                        val target = cameraPosition.target ?: return@addOnCameraIdleListener
                        currentOnCameraIdle(
                            CameraIdle(
                                target.latitude,
                                target.longitude,
                                cameraPosition.zoom,
                            ),
                        )
                    }
                    // Тап по пину → onMarkerClick; тап мимо пинов → координаты точки.
                    map.addOnMapClickListener { point ->
                        val pinTapped =
                            map.queryRenderedFeatures(
                                map.projection.toScreenLocation(point),
                                MARKERS_LAYER_ID,
                            ).firstOrNull()
                        // Only the markers layer is queried, so taps on the ghost pin or the
                        // outlines count as map taps, as does a pin whose feature lacks an id
                        // property.
                        val firedId = pinTapped?.getStringProperty("id")
                        if (firedId != null) {
                            currentOnMarkerClick(firedId)
                        } else {
                            currentOnMapClick(point.latitude, point.longitude)
                        }
                        // Returning true marks the click as consumed.
                        true
                    }
                }
            }
        },
        update = { mapView ->
            val map = mapLibreMap ?: return@AndroidView
            if (appliedStyleKey != styleKey) {
                // Without a zoom range there is nothing to install yet; appliedStyleKey stays
                // unchanged, so the update that follows the metadata load retries.
                val range = zoomRange ?: return@AndroidView
                // Recorded before the style finishes loading, so an update that arrives meanwhile
                // does not call setStyle again; the source lookups below find nothing in that
                // window and skip.
                appliedStyleKey = styleKey
                val context = mapView.context
                map.setStyle(
                    Style.Builder().fromJson(
                        styleJson(routedServer.tileUrlTemplate, range.min, range.max),
                    ),
                ) { style ->
                    for ((iconImage, drawable) in PIN_DRAWABLES) {
                        // Images must be in the style before the symbol layers refer to them by
                        // name.
                        style.addImage(iconImage, ContextCompat.getDrawable(context, drawable)!!)
                    }
                    // Both sources are seeded with the values current at installation; later
                    // changes arrive through setGeoJson in the update path.
                    style.addSource(GeoJsonSource(MARKERS_SOURCE_ID, markersGeoJson(markers.orEmpty())))
                    style.addLayer(
                        SymbolLayer(MARKERS_LAYER_ID, MARKERS_SOURCE_ID).withProperties(
                            // Иконка пина по `properties.activity`, по умолчанию — нейтральная.
                            PropertyFactory.iconImage(
                                Expression.match(
                                    Expression.get("activity"),
                                    Expression.literal(PIN_NEUTRAL),
                                    Expression.stop("harvest", PIN_HARVEST),
                                    Expression.stop("observation", PIN_OBSERVATION),
                                    Expression.stop("rumor", PIN_RUMOR),
                                ),
                            ),
                            // Кончик пина стоит на координате, а не его центр.
                            PropertyFactory.iconAnchor("bottom"),
                            // Без overlap/ignore-placement MapLibre прячет пересекающиеся пины.
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true),
                        ),
                    )
                    style.addSource(GeoJsonSource(GHOST_SOURCE_ID, pendingLocationGeoJson(pendingLocation)))
                    style.addLayer(
                        SymbolLayer(GHOST_LAYER_ID, GHOST_SOURCE_ID).withProperties(
                            PropertyFactory.iconImage(PIN_NEUTRAL),
                            PropertyFactory.iconAnchor("bottom"),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true),
                            // Полупрозрачность отличает призрачный пин от настоящих.
                            PropertyFactory.iconOpacity(0.6f),
                        ),
                    )
                    // Only downloaded regions get outlines; the source starts empty and is filled
                    // by the update path once regionBboxes is known.
                    if (showBoundaries) {
                        // Контуры регионов видны только на обзорных зумах, под слоем пинов.
                        style.addSource(GeoJsonSource(REGION_BOUNDARY_SOURCE_ID, EMPTY_FEATURE_COLLECTION))
                        val outlineLayer =
                            LineLayer(REGION_BOUNDARY_LAYER_ID, REGION_BOUNDARY_SOURCE_ID).withProperties(
                                PropertyFactory.lineColor(Color.parseColor(REGION_BOUNDARY_COLOR)),
                                PropertyFactory.lineWidth(2.5f),
                                PropertyFactory.lineJoin("round"),
                            )
                        outlineLayer.maxZoom = REGION_BOUNDARY_MAX_ZOOM
                        // The markers layer must already exist here, since it is the anchor for
                        // placing outlines beneath the pins.
                        style.addLayerBelow(outlineLayer, MARKERS_LAYER_ID)
                    }
                }
                // This pass stops after installing the style; data sync and camera framing happen
                // in the next pass, which the write to appliedStyleKey triggers.
                return@AndroidView
            }
            // Обновления пинов, призрачного пина и контуров в уже загруженном стиле.
            map.style
                ?.getSourceAs<GeoJsonSource>(MARKERS_SOURCE_ID)
                ?.setGeoJson(markersGeoJson(markers.orEmpty()))
            map.style
                ?.getSourceAs<GeoJsonSource>(GHOST_SOURCE_ID)
                ?.setGeoJson(pendingLocationGeoJson(pendingLocation))
            regionBboxes?.let { bboxes ->
                map.style
                    ?.getSourceAs<GeoJsonSource>(REGION_BOUNDARY_SOURCE_ID)
                    ?.setGeoJson(regionOutlinesGeoJson(boundaryGeoJsons, bboxes))
            }
            // Новый скачанный регион: камера плавно кадрирует его bbox.
            if (viewportAnchor != null && viewportAnchor != appliedViewportAnchor) {
                // The first bbox belongs to the newest download, since ready is sorted newest
                // first; if it is null or not loaded yet, the anchor stays unapplied and the check
                // repeats on the next update.
                val bbox = regionBboxes?.firstOrNull() ?: return@AndroidView
                // LatLngBounds.from takes north, east, south and west, hence max latitude and
                // longitude before min.
                map.easeCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        LatLngBounds.from(bbox.maxLat, bbox.maxLon, bbox.minLat, bbox.minLon),
                        FIT_BOUNDS_PADDING_PX,
                    ),
                )
                appliedViewportAnchor = viewportAnchor
                // Marking the current fitKey as applied keeps the marker framing below from
                // pulling the camera away from the new region right after.
                appliedFitKey = fitKey
                return@AndroidView
            }
            if (appliedFitKey == fitKey) return@AndroidView
            // Ждём загрузки точек, чтобы не дёргать камеру дважды.
            if (markers == null) return@AndroidView
            val points =
                markers.mapNotNull { marker ->
                    val lat = marker.lat ?: return@mapNotNull null
                    // Markers lacking either coordinate are dropped, the same rule markersGeoJson
                    // applies.
                    val lon = marker.lon ?: return@mapNotNull null
                    LatLng(lat, lon)
                }
            when {
                points.isEmpty() -> {
                    // Без точек — центр архива, но только если камеру ещё ни разу не кадрировали.
                    val center = archiveCenter
                    // Centres on the archive only at the very first framing; a later fitKey with
                    // no points leaves the camera where the user put it.
                    if (center != null && appliedFitKey == null) {
                        map.cameraPosition =
                            CameraPosition.Builder()
                                .target(LatLng(center.lat, center.lon))
                                .zoom(center.zoom.toDouble())
                                .build()
                    }
                }

                // A single point gives no bounds to fit, so the camera jumps to it at zoom 12
                // without animation.
                points.size == 1 -> {
                    map.cameraPosition =
                        CameraPosition.Builder()
                            .target(points.single())
                            .zoom(DEFAULT_ZOOM)
                            .build()
                }

                else -> {
                    // Two or more points: the camera eases to the bounds of all of them, inset by
                    // 80 px on each side.
                    val builder = LatLngBounds.Builder()
                    for (point in points) {
                        builder.include(point)
                    }
                    map.easeCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), FIT_BOUNDS_PADDING_PX))
                }
            }
            appliedFitKey = fitKey
        },
        onRelease = { mapView ->
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        },
    )
}

// Контур регионов виден только до этого зума.
private const val REGION_BOUNDARY_MAX_ZOOM = 7f
private const val REGION_BOUNDARY_COLOR = "#4F8759"

private const val REGION_BOUNDARY_SOURCE_ID = "puff-region-boundary"
private const val REGION_BOUNDARY_LAYER_ID = "puff-region-boundary-line"

private val CONTROL_CHARACTERS = Regex("[\\u0000-\\u001f]")

/**
 * Empty value for the ghost source and the initial value of the boundary source.
 */
private const val EMPTY_FEATURE_COLLECTION = """{"type":"FeatureCollection","features":[]}"""

// Источник с фичами пинов и символьный слой над ним.
private const val MARKERS_SOURCE_ID = "puff-markers"
/**
 * Used by the symbol layer, by the click handler's feature query and as the anchor of
 * addLayerBelow, so all three depend on this one id.
 */
private const val MARKERS_LAYER_ID = "puff-markers-pins"

// Источник и слой призрачного пина в точке [pendingLocation].
private const val GHOST_SOURCE_ID = "puff-ghost-marker"
private const val GHOST_LAYER_ID = "puff-ghost-marker-pin"

/**
 * Each pin name serves both as a style image id and as an output of the icon match expression.
 */
private const val PIN_HARVEST = "pin-harvest"
private const val PIN_OBSERVATION = "pin-observation"
private const val PIN_RUMOR = "pin-rumor"

// Иконка для неизвестных activity и призрачного пина.
private const val PIN_NEUTRAL = "pin-neutral"

// [MarkerListItem] → GeoJSON для слоя пинов: properties.id нужен обработчику тапа,
// properties.activity — выбору иконки. Точки без координат пропускаются.
private fun markersGeoJson(markers: List<MarkerListItem>): String =
    markers
        .mapNotNull { marker ->
            val lat = marker.lat ?: return@mapNotNull null
            // GeoJSON orders coordinates as longitude then latitude; the title falls back to
            // fallbackSpecies, and every text value passes through jsonString.
            val lon = marker.lon ?: return@mapNotNull null
            """{"type":"Feature","geometry":{"type":"Point","coordinates":[$lon,$lat]},"properties":{"id":${jsonString(marker.id)},"title":${jsonString(marker.title ?: marker.fallbackSpecies)},"activity":${jsonString(marker.activity)}}}"""
        }.joinToString(",", prefix = """{"type":"FeatureCollection","features":[""", postfix = "]}")

// Контуры регионов: геометрия контура, если она известна, иначе — прямоугольник по bbox.
private fun regionOutlinesGeoJson(
    boundaries: List<String?>,
    bboxes: List<GeoBbox?>,
): String {
    // Walks bboxes, so there is at most one feature per archive. At each index a known boundary
    // geometry wins and is inserted as is; otherwise the bbox becomes a closed five-point ring
    // that starts and ends at its min lon and min lat. When both are missing the region is
    // skipped.
    val features =
        bboxes.mapIndexedNotNull { index, bbox ->
            val boundary =
                boundaries.getOrNull(index)
                    ?: bbox?.let {
                        """{"type":"LineString","coordinates":[[${it.minLon},${it.minLat}],[${it.maxLon},${it.minLat}],[${it.maxLon},${it.maxLat}],[${it.minLon},${it.maxLat}],[${it.minLon},${it.minLat}]]}"""
                    }
                    ?: return@mapIndexedNotNull null
            """{"type":"Feature","geometry":$boundary,"properties":{}}"""
        }
    return """{"type":"FeatureCollection","features":[${features.joinToString(",")}]}"""
}

private fun pendingLocationGeoJson(location: Pair<Double, Double>?): String {
    // A null location yields an empty collection, which hides the ghost pin while its layer stays
    // in the style.
    val (lat, lon) = location ?: return EMPTY_FEATURE_COLLECTION
    return """{"type":"FeatureCollection","features":[{"type":"Feature","geometry":{"type":"Point","coordinates":[$lon,$lat]},"properties":{}}]}"""
}

/**
 * Escapes backslashes, quotes and control characters, e.g. a"b becomes "a\"b" and a line break
 * becomes \u000a; null becomes the JSON literal null.
 */
private fun jsonString(value: String?): String =
    if (value == null) {
        "null"
    } else {
        "\"" +
            value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace(CONTROL_CHARACTERS) { "\\u%04x".format(it.value[0].code) } +
            "\""
    }

// Минимальный MapLibre-стиль поверх векторных тайлов локального сервера.
private fun styleJson(tileUrlTemplate: String, minZoom: Int, maxZoom: Int): String =
    """
    {
      "version": 8,
      "glyphs": "https://protomaps.github.io/basemaps-assets/fonts/{fontstack}/{range}.pbf",
      "sources": {
        "puff-basemap": {
          "type": "vector",
          "tiles": ["$tileUrlTemplate"],
          "minzoom": $minZoom,
          "maxzoom": $maxZoom
        }
      },
      "layers": [
        { "id": "background", "type": "background", "paint": { "background-color": "#EEF2F5" } },
        { "id": "earth", "type": "fill", "source": "puff-basemap", "source-layer": "earth", "paint": { "fill-color": "#F5F3EE" } },
        { "id": "landuse", "type": "fill", "source": "puff-basemap", "source-layer": "landuse", "paint": { "fill-color": "#D8E8C8", "fill-opacity": 0.5 } },
        { "id": "water", "type": "fill", "source": "puff-basemap", "source-layer": "water", "paint": { "fill-color": "#A6CBE3" } },
        { "id": "roads", "type": "line", "source": "puff-basemap", "source-layer": "roads", "paint": { "line-color": "#B0B0B0", "line-width": 1.2 } },
        { "id": "buildings", "type": "fill", "source": "puff-basemap", "source-layer": "buildings", "paint": { "fill-color": "#D9D0C9" } },
        { "id": "boundaries", "type": "line", "source": "puff-basemap", "source-layer": "boundaries", "paint": { "line-color": "#9A9A9A", "line-dasharray": [2.0, 2.0] } },
        {
          "id": "places-labels",
          "type": "symbol",
          "source": "puff-basemap",
          "source-layer": "places",
          "layout": {
            "text-field": ["coalesce", ["get", "name:ru"], ["get", "name"]],
            "text-font": ["Noto Sans Regular"],
            "text-size": ["interpolate", ["linear"], ["zoom"], 4, 10, 10, 14, 14, 16]
          },
          "paint": {
            "text-color": "#2B2B2B",
            "text-halo-color": "#F6F3EA",
            "text-halo-width": 1.2
          }
        }
      ]
    }
    """.trimIndent()
