package guide.puff.mobile.androidapp

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import guide.puff.mobile.shared.maps.OfflineMapDownloadState
import guide.puff.mobile.shared.maps.OfflineMapRepository
import guide.puff.shared.api.maps.MapRegionSummaryDto
import kotlinx.coroutines.CoroutineScope

/**
 * Row content for one offline region. Forwards every captured state, callback, composer and change
 * flag unchanged to offlineRegionRowContent.
 */
public class OfflineRegionsScreenExternalLambda5(
	private val context: Context,
	private val region: MapRegionSummaryDto,
	private val scope: CoroutineScope,
	private val download: State<OfflineMapDownloadState?>,
	private val offlineMapRepository: OfflineMapRepository,
	private val onRequestDownload: (Context) -> Unit,
	private val downloadedRegion: State<*>,
) : Function2<Composer, Int, Unit> {
	public override fun invoke(composer: Composer, changed: Int) {
		offlineRegionRowContent(
			context,
			region,
			scope,
			download,
			offlineMapRepository,
			onRequestDownload,
			downloadedRegion,
			composer,
			changed,
		)
	}
}
