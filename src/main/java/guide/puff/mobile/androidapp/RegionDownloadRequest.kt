/*
 * Given a context, asks requestRegionDownload to fetch one region.
 */
package guide.puff.mobile.androidapp

import android.content.Context
import androidx.compose.runtime.MutableState
import guide.puff.shared.api.maps.MapRegionSummaryDto

internal class RegionDownloadRequest(
	private val region: MapRegionSummaryDto,
	private val pendingDownload: MutableState<MapRegionSummaryDto?>,
) : Function1<Context, Unit> {
	public operator override fun invoke(context: Context) {
		// The setter writes the region into the same pending-download state this request was built
		// with.
		requestRegionDownload(context, region, PendingDownloadSetter(pendingDownload))
	}
}
