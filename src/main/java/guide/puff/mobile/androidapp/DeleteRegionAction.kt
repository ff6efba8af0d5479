/*
 * Wraps deleting one region as a suspend call taking a scope; the file path comes from the
 * download state read at call time.
 */
package guide.puff.mobile.androidapp

import androidx.compose.runtime.State
import guide.puff.mobile.shared.maps.OfflineMapDownloadState
import guide.puff.mobile.shared.maps.OfflineMapRepository
import guide.puff.shared.api.maps.MapRegionSummaryDto
import kotlinx.coroutines.CoroutineScope

internal class DeleteRegionAction(
	private val region: MapRegionSummaryDto,
	private val offlineMapRepository: OfflineMapRepository,
	private val download: State<OfflineMapDownloadState?>,
) : suspend (CoroutineScope) -> Unit {
	public override suspend fun invoke(scope: CoroutineScope) {
		// The download state must be non-null when invoked, or this throws NullPointerException.
		deleteRegion(download.value!!.filePath, region.code, offlineMapRepository)
	}
}
