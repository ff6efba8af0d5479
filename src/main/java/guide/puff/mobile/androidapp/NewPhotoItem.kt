/*
 * Renders a gallery cell for a locally picked photo. Its uri is wrapped in a PhotoView and shown
 * as a thumbnail that opens fullscreen on tap.
 */
package guide.puff.mobile.androidapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** One newly picked local photo (by index): its thumbnail card, tap-to-fullscreen. */
class NewPhotoItem(
    private val items: List<NewPhoto>,
    private val onOpenFullscreen: (PhotoView) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Unlike saved marker photos, no cache key is given here.
        val photo = PhotoView(model = item.localUri, cacheKey = null)
        PhotoThumbnail(
            photo = photo,
            onClick = remember(onOpenFullscreen, photo) { { onOpenFullscreen(photo) } },
        )
    }
}
