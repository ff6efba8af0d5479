package guide.puff.mobile.androidapp

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import guide.puff.mobile.androidapp.sync.OfflineMapDownloadWorker
import guide.puff.mobile.shared.maps.OfflineMapDownloadState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class OfflineMapJobsTest : AppJobTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun signIn(email: String) {
        server.createUser(email)
        rule.signInAndSync(email)
    }

    private fun openOfflineMaps() {
        rule.menu("Офлайн-карты")
        rule.awaitText("Поиск региона")
    }

    private fun search(query: String) =
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(query)

    private fun shown(text: String) =
        rule.onAllNodes(hasText(text, substring = true, ignoreCase = true)).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = rule.onNodeWithText(text, ignoreCase = true).performClick()

    private fun record(code: String): OfflineMapDownloadState? =
        runBlocking { rule.container.offlineMapRepository.observeDownload(code).first() }

    private fun archive(code: String) = File(
        rule.activity.getExternalFilesDir(null), "${OfflineMapDownloadWorker.REGIONS_DIR_NAME}/$code.pmtiles",
    )

    /** Downloads a small region from the offline-maps screen and closes it. */
    private fun download(query: String, name: String) {
        openOfflineMaps()
        search(query)
        rule.awaitText(name)
        click("Скачать")
        rule.awaitText("Скачано", 20_000)
        rule.onNodeWithContentDescription("Назад").performClick()
    }

    private fun map() = rule.map()

    private fun tileUrl(): String =
        JSONObject(map()!!.style!!.json).getJSONObject("sources").getJSONObject("puff-basemap")
            .getJSONArray("tiles").getString(0)

    private fun moveCamera(lat: Double, lon: Double, zoom: Double) = rule.runOnUiThread {
        map()!!.cameraPosition = CameraPosition.Builder().target(LatLng(lat, lon)).zoom(zoom).build()
    }

    /** GET of one tile from the style's URL template: status, content type and body. */
    private fun getTile(z: Int, x: Int, y: Int): Triple<Int, String?, ByteArray> {
        val url = tileUrl().replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y")
        val connection = URL(url).openConnection() as HttpURLConnection
        val body = if (connection.responseCode == 200) connection.inputStream.readBytes() else ByteArray(0)
        return Triple(connection.responseCode, connection.contentType, body)
    }

    private fun sizeDialog(text: String) = hasText(text, ignoreCase = true) and
        hasAnyAncestor(hasAnyDescendant(hasText("Большой регион", ignoreCase = true)))

    private fun inOfflineMaps(text: String) = hasContentDescription(text) and hasAnyAncestor(isDialog())

    @Test fun catalogListsTheServersRegionsSearchNarrowsItAndAFailureShowsItsMessage() {
        signIn("catalog@puff.test")
        openOfflineMaps()
        server.maps.regions().forEach { rule.awaitText(it.nameRu) }

        // Case and ё/е are ignored; surrounding spaces too.
        search("  ОРЕЛ ")
        rule.waitUntil(5_000) { !shown("Московская область") }
        assertTrue(shown("Орёл и Орловская область"))
        search("карёлия")
        rule.waitUntil(5_000) { !shown("Орёл") }
        assertTrue(shown("Республика Карелия"))

        // No match: only the search field is left.
        search("Атлантида")
        rule.waitUntil(5_000) { !shown("Карелия") }
        assertFalse(shown("Скачать"))
        assertTrue(shown("Поиск региона"))

        rule.onNodeWithContentDescription("Назад").performClick()
        server.failNext("GET", "/map/regions", 500)
        rule.menu("Офлайн-карты")
        rule.awaitText("Не удалось загрузить каталог регионов")
        assertFalse(shown("Поиск региона"))
    }

    @Test fun aSmallRegionDownloadsALargeOneAsksFirstAndARunningOneCanBeCancelled() {
        signIn("download@puff.test")
        openOfflineMaps()
        search("московская")
        rule.awaitText("Московская область")
        click("Скачать")
        rule.awaitText("Скачано", 20_000)
        val moscow = server.maps.regions().first { it.code == "moscow-oblast" }
        assertEquals(moscow.archiveBytes, archive("moscow-oblast").length())
        assertEquals(moscow.version, record("moscow-oblast")!!.fileVersion)
        assertEquals(archive("moscow-oblast").absolutePath, record("moscow-oblast")!!.filePath)

        // Karelia states 620 MiB: the size dialog comes first. Its first attempt fails, so the
        // download waits for a retry and shows as running until it is cancelled; the file's
        // error answer is stored nowhere.
        search("карелия")
        rule.awaitText("Республика Карелия")
        val karelia = server.maps.regions().first { it.code == "karelia" }
        server.failNext("GET", "/map/files/karelia/${karelia.version}.pmtiles", 500)
        click("Скачать")
        rule.awaitText("подтвердите скачивание")
        assertTrue(server.requestLog().none { "/map/regions/karelia" in it })
        rule.onNode(sizeDialog("Скачать")).performClick()
        rule.waitUntil(20_000) { server.requestLog().any { it.startsWith("GET /v1/map/files/karelia/${karelia.version}.pmtiles 500") } }
        rule.awaitText("Скачивается")
        click("Отмена")
        rule.awaitText("Скачать")
        rule.waitUntil(5_000) { !shown("Скачивается") }
        assertEquals(null, record("karelia"))
    }

    @Test fun anOutdatedRegionUpdatesAndDeleteRemovesTheFileAndTheRecord() {
        signIn("update@puff.test")
        download("московская", "Московская область")
        server.maps.publishVersion("moscow-oblast", "2025.06.1")
        openOfflineMaps()
        search("московская")
        rule.awaitText("Есть обновление")
        click("Обновить")
        rule.awaitText("Скачано", 20_000)
        assertEquals("2025.06.1", record("moscow-oblast")!!.fileVersion)
        assertTrue(server.maps.archiveBytes("moscow-oblast").contentEquals(archive("moscow-oblast").readBytes()))

        rule.onNode(inOfflineMaps("Удалить")).performClick()
        rule.waitUntil(5_000) { record("moscow-oblast") == null }
        assertFalse(archive("moscow-oblast").exists())
        rule.awaitText("Скачать")
    }

    @Test fun theMapStreamsTheFirstCatalogRegionThenServesADownloadedArchiveWithItsOutline() {
        signIn("tiles@puff.test")
        rule.waitUntil(15_000) { map()?.style != null }
        assertTrue(tileUrl().startsWith("http://127.0.0.1:"))
        val (status, type, body) = getTile(0, 0, 0)
        assertEquals(200, status)
        assertEquals("application/x-protobuf", type)
        assertTrue("Московская область" in String(body))
        assertTrue(server.requestLog().any { it.startsWith("GET /v1/map/files/moscow-oblast/") && it.endsWith(" 206") })

        download("орловская", "Орёл и Орловская область")
        rule.waitUntil(15_000) { map()?.style?.getSource("puff-region-boundary") != null }
        val local = getTile(0, 0, 0).third
        assertTrue("Орёл и Орловская область" in String(local))
        assertFalse("Московская область" in String(local))
        val outline = map()!!.style!!.getSourceAs<GeoJsonSource>("puff-region-boundary")!!
        rule.waitUntil(10_000) {
            outline.features.map { JSONObject(it.toJson()).getJSONObject("geometry").getString("type") } == listOf("Polygon")
        }
        assertTrue(File(archive("orel-oblast").parentFile, "orel-oblast.boundary.json").exists())
    }

    /** Rests the camera there (again, should the app move it first) until the banner shows [text]. */
    private fun awaitBanner(lat: Double, lon: Double, zoom: Double, text: String) =
        rule.waitUntil(15_000) { moveCamera(lat, lon, zoom); shown(text) }

    @Test fun theBannerOffersTheRegionUnderTheRestingCameraUntilDismissed() {
        signIn("banner@puff.test")
        rule.waitUntil(15_000) { map()?.style != null }
        awaitBanner(53.0, 36.3, 7.0, "Нет в офлайне")
        assertTrue(shown("Орёл и Орловская область"))
        moveCamera(53.0, 36.3, 6.9)
        rule.waitUntil(5_000) { !shown("Нет в офлайне") }

        awaitBanner(53.0, 36.3, 8.0, "Нет в офлайне")
        rule.onNodeWithContentDescription("Скрыть").performClick()
        rule.waitUntil(5_000) { !shown("Орёл") }
        awaitBanner(57.9, 39.5, 8.0, "Ярославская область")
        moveCamera(53.0, 36.3, 9.0)
        rule.waitUntil(5_000) { !shown("Ярославская область") }
        assertFalse(shown("Орёл"))

        download("московская", "Московская область")
        server.maps.publishVersion("moscow-oblast", "2025.06.2")
        awaitBanner(55.75, 37.6, 8.0, "Есть новая версия")
    }
}
