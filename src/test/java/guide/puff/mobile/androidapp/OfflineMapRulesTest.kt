/*
 * Checks three offline-map rules against the test backend `server`. The first covers how
 * requestRegionDownload treats region sizes around 256 MiB, and what SizeThresholdDialog says
 * around 512 MiB. The second covers how PmtilesTileServer answers tile requests read from a local
 * archive file. The third covers how HttpByteRangeSource reacts to an error status. The tests
 * share no state. The tile test starts its server and stops it in finally, so the server is
 * stopped even when an assertion fails.
 */
package guide.puff.mobile.androidapp

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import guide.puff.mobile.androidapp.sync.OfflineMapScheduler
import guide.puff.mobile.shared.maps.FileByteRangeSource
import guide.puff.mobile.shared.maps.HttpByteRangeSource
import guide.puff.mobile.shared.maps.PmtilesReader
import guide.puff.mobile.shared.net.SyncHttpException
import guide.puff.mobile.shared.net.createHttpClient
import guide.puff.shared.api.maps.MapRegionSummaryDto
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class OfflineMapRulesTest : AppJobTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * One mebibyte as a Long, so products such as 512 * mib stay in Long arithmetic: 512 * 1048576
     * = 536870912.
     */
    private val mib = 1024L * 1024

    /**
     * Copies the server's moscow-oblast summary with only sizeBytes replaced, so each check gives
     * requestRegionDownload the same region at a chosen size. first throws if the server lists no
     * such region.
     */
    private fun moscow(sizeBytes: Long) = server.maps.regions().first { it.code == "moscow-oblast" }
        .let { MapRegionSummaryDto(it.code, it.nameRu, sizeBytes, it.version) }

    @Test fun downloadsFrom256MiBAskFirstAndFrom512MiBTheDialogAsksToConfirm() {
        val context = rule.activity
        var asked: MapRegionSummaryDto? = null
        // At exactly 256 MiB (268435456 bytes) the callback receives the region, and the scheduler
        // reports no download in progress.
        requestRegionDownload(context, moscow(256 * mib)) { asked = it }
        assertEquals(256 * mib, asked?.sizeBytes)
        assertFalse(runBlocking { OfflineMapScheduler.isDownloading(context, "moscow-oblast").first() })

        asked = null
        // One byte less (268435455) goes straight to the scheduler. The callback is never invoked
        // and isDownloading turns true.
        requestRegionDownload(context, moscow(256 * mib - 1)) { asked = it }
        assertNull(asked)
        assertTrue(runBlocking { OfflineMapScheduler.isDownloading(context, "moscow-oblast").first() })

        // The dialog's wording switches at 512 MiB: 536870911 bytes only recommends Wi-Fi, while
        // 536870912 asks for confirmation. The size line uses integer division, so 536870911 /
        // 1048576 shows as 511 MB.
        for ((size, text) in listOf(512 * mib - 1 to "Рекомендуется скачивать по Wi-Fi", 512 * mib to "подтвердите скачивание")) {
            rule.runOnUiThread { rule.activity.setContent { SizeThresholdDialog(size, {}, {}) } }
            rule.awaitText(text)
            rule.awaitText("примерно ${size / mib} МБ")
        }
    }

    @Test fun theTileServerAnswersAFoundTileAnAbsentOneAndABadPath() {
        // The server's archive bytes are written into the cache directory, so the reader works
        // from a real file through FileByteRangeSource.
        val file = File(rule.activity.cacheDir, "moscow.pmtiles").apply { writeBytes(server.maps.archiveBytes("moscow-oblast")) }
        val reader = PmtilesReader(FileByteRangeSource(file.path))
        val tileServer = PmtilesTileServer(listOf(reader))
        tileServer.start()
        try {
            // Keeps the part of the template before "/{z}" as the base URL and appends a literal
            // tile path. HttpURLConnection only sends the request when responseCode or a stream is
            // read.
            fun get(path: String) = (URL(tileServer.tileUrlTemplate.substringBefore("/{z}") + path).openConnection() as HttpURLConnection)
            val found = get("/0/0/0.pbf")
            assertEquals(200, found.responseCode)
            assertEquals("application/x-protobuf", found.contentType)
            // The body must equal, byte for byte, what the reader itself returns for tile 0/0/0.
            assertArrayEquals(runBlocking { reader.getTile(0, 0, 0) }, found.inputStream.readBytes())
            // Zoom 6 is expected to be absent from this archive and answers 404. A non-numeric
            // zoom is a malformed path and answers 400.
            assertEquals(404, get("/6/0/0.pbf").responseCode)
            assertEquals(400, get("/six/0/0.pbf").responseCode)
        } finally {
            tileServer.stop()
        }
    }

    @Test fun aStreamedRangeAnsweredWithAnErrorThrowsInsteadOfGivingTheErrorBody() {
        val source = HttpByteRangeSource(createHttpClient(), "${server.baseUrl}/map/files/gone/v1.pmtiles")
        // A range request for a file the server does not serve must surface as an exception
        // carrying the status 404, rather than returning the error body as bytes.
        val refused = assertThrows(SyncHttpException::class.java) { runBlocking { source.getRange(0, 8) } }
        assertEquals(404, refused.statusCode)
    }
}
