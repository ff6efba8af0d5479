package guide.puff.mobile.androidapp

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import guide.puff.mobile.shared.maps.OfflineMapRepository
import guide.puff.shared.api.maps.MapRegionSummaryDto

public class RegionItemContent(
	private val items: List<MapRegionSummaryDto>,
	private val offlineMapRepository: OfflineMapRepository,
	private val pendingDownload: MutableState<MapRegionSummaryDto?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
	public operator override fun invoke(
		scope: LazyItemScope,
		index: Int,
		composer: Composer,
		changedFlags: Int,
	) {
		var changed = changedFlags
		// If the caller gave no verdict for scope (bits 6 clear), ask the composer: 4 means
		// changed, 2 means unchanged.
		if (changedFlags and 6 == 0) {
			changed = (if (composer.changed(scope)) 4 else 2) or changedFlags
		}
		// Same for index in bits 0x30: 32 means changed, 16 means unchanged.
		if (changedFlags and 0x30 == 0) {
			changed = changed or (if (composer.changed(index)) 32 else 16)
		}
		// Skips only while the composer is skipping and the masked flags equal 146, e.g. scope
		// unchanged (2) plus index unchanged (16) plus bit 128.
		if (changed and 0x93 == 146 && composer.skipping) {
			composer.skipToGroupEnd()
		} else {
			if (isTraceInProgress()) {
				traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
			}
			val region: MapRegionSummaryDto = items[index]
			// Must stay paired with endReplaceGroup, because the remembered slot belongs to this
			// group.
			composer.startReplaceGroup(-1363551907)
			val repository = offlineMapRepository
			val regionChanged = composer.changedInstance(region)
			val remembered = composer.rememberedValue()
			// The download request callback is remembered per region
			val request = if (regionChanged || remembered === Composer.Empty) {
				val created = RegionDownloadRequest(region, pendingDownload)
				composer.updateRememberedValue(created)
				created
			} else {
				remembered
			}
			@Suppress("UNCHECKED_CAST")
			val onRequestDownload = request as (Context) -> Unit
			OfflineRegionRow(region, repository, onRequestDownload, composer, 0)
			composer.endReplaceGroup()
			if (isTraceInProgress()) {
				traceEventEnd()
			}
		}
	}
}
