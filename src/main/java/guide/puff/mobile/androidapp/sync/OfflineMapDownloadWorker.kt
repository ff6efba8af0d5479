package guide.puff.mobile.androidapp.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import guide.puff.mobile.shared.currentIsoTimestamp
import guide.puff.mobile.shared.maps.MapRegionApi
import guide.puff.mobile.shared.maps.OfflineMapRepository
import guide.puff.mobile.shared.net.requireSuccess
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readAvailable
import java.io.File

/**
 * Streams a map region's `.pmtiles` bundle to the app's external files dir, then records its
 * location and version through [OfflineMapRepository]. Downloads to a `.tmp` sibling and
 * renames on success so a crash never leaves a half-written region file, and retries on any
 * failure within a total attempt budget.
 */
class OfflineMapDownloadWorker(
    context: Context,
    params: WorkerParameters,
    private val httpClient: HttpClient,
    private val mapRegionApi: MapRegionApi,
    private val offlineMapRepository: OfflineMapRepository,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing region code cannot succeed on a later attempt, so this fails without retrying.
        val regionCode = inputData.getString(KEY_REGION_CODE) ?: return Result.failure()
        return try {
            val region = mapRegionApi.get(regionCode)
            // App-private external storage.
            val dir = File(applicationContext.getExternalFilesDir(null), REGIONS_DIR_NAME)
                .apply { mkdirs() }
            val tempFile = File(dir, "$regionCode.pmtiles.tmp")
            val target = File(dir, "$regionCode.pmtiles")
            // The response stays open only inside this block, so the whole body is streamed to
            // disk before it returns.
            httpClient.prepareGet(region.pmtilesUrl).execute { response ->
                // An error status throws before its body could be stored as the region's file.
                val channel = response.requireSuccess().bodyAsChannel()
                tempFile.outputStream().use { out ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    while (true) {
                        // A result of -1 marks the end of the body. Each pass writes only the
                        // bytes actually read, at most 64 KiB.
                        val read = channel.readAvailable(buffer)
                        if (read == -1) break
                        out.write(buffer, 0, read)
                    }
                }
            }
            // Runs only after the output stream has closed, so the target never holds a partial
            // body.
            tempFile.renameTo(target)
            // Recorded after the rename so the stored path points at the completed file.
            offlineMapRepository.markDownloaded(
                regionCode,
                region.version,
                target.absolutePath,
                currentIsoTimestamp(),
            )
            Result.success()
        } catch (_: Exception) {
            // runAttemptCount starts at 0, so attempts 0 to 4 ask for a retry and the failure on
            // attempt 5 is final. That gives six runs at most.
            if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.failure()
        }
    }

    companion object {
        const val KEY_REGION_CODE = "region_code"
        const val REGIONS_DIR_NAME = "map-regions"
        private const val DOWNLOAD_BUFFER_SIZE = 64 * 1024
        private const val MAX_ATTEMPTS = 5
    }
}
