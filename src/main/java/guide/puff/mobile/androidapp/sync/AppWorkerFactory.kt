/*
 * Builds WorkManager workers by matching the requested class name and passing each worker the
 * app-scoped dependencies this factory holds; any other name is left to WorkManager's default
 * factory.
 */
package guide.puff.mobile.androidapp.sync

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import guide.puff.mobile.shared.maps.MapRegionApi
import guide.puff.mobile.shared.maps.OfflineMapRepository
import guide.puff.mobile.shared.media.CapturedMediaRepository
import guide.puff.mobile.shared.sync.SyncEngine
import io.ktor.client.HttpClient

/**
 * Constructs WorkManager workers with their app-scoped dependencies.
 */
class AppWorkerFactory(
    private val syncEngine: SyncEngine,
    private val capturedMediaRepository: CapturedMediaRepository,
    private val httpClient: HttpClient,
    private val mapRegionApi: MapRegionApi,
    private val offlineMapRepository: OfflineMapRepository,
) : WorkerFactory() {

    /**
     * Matching compares the exact binary class name string, so the worker class names stored with
     * enqueued work must equal these.
     */
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters,
    ): ListenableWorker? = when (workerClassName) {
        // Arguments are positional, so their order must follow SyncWorker's constructor
        // parameters.
        SyncWorker::class.java.name -> SyncWorker(
            appContext,
            workerParameters,
            syncEngine,
            capturedMediaRepository,
        )
        // The region code comes later from the worker's input data; this factory supplies only the
        // shared client, region API and repository.
        OfflineMapDownloadWorker::class.java.name -> OfflineMapDownloadWorker(
            appContext,
            workerParameters,
            httpClient,
            mapRegionApi,
            offlineMapRepository,
        )
        // Unknown worker — WorkManager falls back to its default (reflection-based) factory.
        else -> null
    }
}
