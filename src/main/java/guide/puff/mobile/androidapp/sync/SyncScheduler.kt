/*
 * Enqueues SyncWorker runs through WorkManager in three ways: a unique periodic job every 15
 * minutes, an on-demand one-time run, and a manual one-time run flagged with KEY_MANUAL. Each
 * request retries with exponential backoff starting at 10 seconds, and the periodic and on-demand
 * runs wait for a connected network.
 */
package guide.puff.mobile.androidapp.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object SyncScheduler {
    private val networkConstraint = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    private val triggerWorkName = "sync-now"

    private val manualWorkName = "sync-manual"

    fun schedulePeriodic(context: Context) {
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(networkConstraint)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000, TimeUnit.MILLISECONDS)
            .build()

        // KEEP leaves an already enqueued periodic job as it is, so calling this again does not
        // restart its 15-minute schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            SyncWorker.UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun triggerNow(context: Context) {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(networkConstraint)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000, TimeUnit.MILLISECONDS)
            .build()

        // KEEP drops this request while an earlier sync-now run is still pending or running, so
        // repeated triggers collapse into one run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            triggerWorkName,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    fun syncManually(context: Context) {
        // This request has no network constraint, so it starts without waiting for connectivity.
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInputData(workDataOf(SyncWorker.KEY_MANUAL to true))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000, TimeUnit.MILLISECONDS)
            .build()

        // REPLACE cancels any pending or running manual sync and enqueues this one in its place.
        WorkManager.getInstance(context).enqueueUniqueWork(
            manualWorkName,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }
}
