/*
 * Runs a sync block and publishes its progress as a StateFlow: Running on entry, Success on
 * return, Idle on cancellation and Error on any other exception. Both exception cases are
 * rethrown, so callers still see the failure.
 */
package guide.puff.mobile.androidapp.sync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SyncStatusTracker {
    private val _status = MutableStateFlow(SyncStatus.Idle)
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    suspend fun <T> track(block: suspend () -> T): T {
        _status.value = SyncStatus.Running
        return try {
            val result = block()
            _status.value = SyncStatus.Success
            result
        } catch (error: CancellationException) {
            _status.value = SyncStatus.Idle
            throw error
        } catch (error: Exception) {
            _status.value = SyncStatus.Error
            throw error
        }
    }
}
