package guide.puff.mobile.androidapp.sync

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * One-shot enqueue of the offline-map download worker ([OfflineMapDownloadWorker]). Unique work
 * keyed per region code with [ExistingWorkPolicy.KEEP], so enqueuing a region that is already
 * pending never stacks a duplicate download.
 */
object OfflineMapScheduler {

    /**
     * KEEP drops this request while one under the same name is still enqueued or running. Once
     * that work has finished, enqueueing starts a new download.
     */
    fun enqueueDownload(context: Context, regionCode: String) {
        val request = OneTimeWorkRequestBuilder<OfflineMapDownloadWorker>()
            .setInputData(workDataOf(OfflineMapDownloadWorker.KEY_REGION_CODE to regionCode))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            workName(regionCode),
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    fun cancelDownload(context: Context, regionCode: String) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(regionCode))
    }

    /** Whether a download for [regionCode] is currently enqueued or running. */
    fun isDownloading(context: Context, regionCode: String): Flow<Boolean> =
        WorkManager.getInstance(context)
            .getWorkInfosForUniqueWorkFlow(workName(regionCode))
            .map { infos ->
                infos.any {
                    // Any other state, or no work under this name at all, reads as false.
                    it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING
                }
            }

    /**
     * The same name is used to enqueue, cancel and observe. Because it is per region, different
     * regions can download side by side.
     */
    private fun workName(regionCode: String): String = "download-map-region-$regionCode"
}
