/*
 * States that SyncStatusTracker publishes for a sync run.
 */
package guide.puff.mobile.androidapp.sync

enum class SyncStatus {
    Idle,
    Running,
    Success,
    Error,
}
