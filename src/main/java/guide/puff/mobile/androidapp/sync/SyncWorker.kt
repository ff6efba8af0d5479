/*
 * Runs one sync pass as a WorkManager coroutine job inside SyncStatusTracker. The pass retries
 * failed uploads on manual runs only, then uploads pending media, pushes, pulls, and refreshes
 * team markers, in that order. Any exception skips the remaining steps, and the returned Result
 * decides whether WorkManager retries.
 */
package guide.puff.mobile.androidapp.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import guide.puff.mobile.shared.media.CapturedMediaRepository
import guide.puff.mobile.shared.net.SyncHttpException
import guide.puff.mobile.shared.sync.SyncEngine

class SyncWorker(
    context: Context,
    params: WorkerParameters,
    private val syncEngine: SyncEngine,
    private val capturedMediaRepository: CapturedMediaRepository,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return try {
            SyncStatusTracker.track {
                if (inputData.getBoolean(KEY_MANUAL, false)) {
                    capturedMediaRepository.retryFailedUploads()
                }
                // Upload any pending media before the metadata push.
                capturedMediaRepository.uploadPending()
                syncEngine.push()
                syncEngine.bootstrapOrPull()
                syncEngine.refreshActiveTeamMarkers()
            }
            Result.success()
        } catch (e: SyncHttpException) {
            Log.w(TAG, "push/pull failed (HTTP ${e.statusCode}), attempt $runAttemptCount", e)
            // Only 5xx responses retry, and only while runAttemptCount (0 on the first run) is
            // below 5; a 404 fails at once.
            if (e.statusCode in 500..599 && runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.failure()
        } catch (e: Exception) {
            Log.w(TAG, "push/pull failed, attempt $runAttemptCount", e)
            // Non-HTTP errors retry under the same attempt limit.
            if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val TAG = "SyncWorker"
        private const val MAX_ATTEMPTS = 5
        const val UNIQUE_WORK_NAME = "sync"
        const val KEY_MANUAL = "manual"
    }
}
