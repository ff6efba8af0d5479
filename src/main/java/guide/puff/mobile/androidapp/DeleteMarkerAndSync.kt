/*
 * Deletes one marker by id, then triggers an immediate sync, as a suspend function value taking a
 * coroutine scope.
 */
package guide.puff.mobile.androidapp

import android.content.Context
import guide.puff.mobile.androidapp.sync.SyncScheduler
import guide.puff.mobile.shared.markers.MarkerRepository
import kotlinx.coroutines.CoroutineScope

internal class DeleteMarkerAndSync(
    private val markerRepository: MarkerRepository,
    private val markerId: String,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        markerRepository.deleteMarker(markerId)
        // Reached only after deleteMarker returns; a throwing delete skips the sync.
        SyncScheduler.triggerNow(context)
    }
}
