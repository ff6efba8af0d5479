package guide.puff.mobile.androidapp

import androidx.compose.runtime.State
import guide.puff.mobile.shared.maps.OfflineMapDownloadState
import guide.puff.mobile.shared.maps.OfflineMapRepository
import guide.puff.shared.api.maps.MapRegionSummaryDto
import kotlinx.coroutines.CoroutineScope

internal class DeleteCurrentRegionAction(
	private val region: MapRegionSummaryDto,
	private val offlineMapRepository: OfflineMapRepository,
	private val download: State<OfflineMapDownloadState?>,
) : suspend (CoroutineScope) -> Unit {
	public override suspend fun invoke(scope: CoroutineScope) {
		// download.value must be non-null when this runs, or `!!` throws before any deletion
		// starts.
		deleteRegion(download.value!!.filePath, region.code, offlineMapRepository)
	}
}
