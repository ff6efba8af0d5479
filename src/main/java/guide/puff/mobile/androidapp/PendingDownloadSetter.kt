/*
 * Callback that marks a region as the pending download by writing it into shared Compose state.
 */
package guide.puff.mobile.androidapp

import androidx.compose.runtime.MutableState
import guide.puff.shared.api.maps.MapRegionSummaryDto

internal class PendingDownloadSetter(
	private val pendingDownload: MutableState<MapRegionSummaryDto?>,
) : Function1<MapRegionSummaryDto, Unit> {
	public operator override fun invoke(region: MapRegionSummaryDto) {
		pendingDownload.value = region
	}
}
