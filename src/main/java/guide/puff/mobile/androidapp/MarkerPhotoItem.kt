/*
 * Renders one gallery cell for a saved marker photo. A media item with a download URL becomes a
 * tappable thumbnail that opens fullscreen, and one without a URL becomes a fixed-size camera
 * placeholder. The list and the fullscreen callback are fixed per instance, and each call reads
 * the item at the given index, so that index must be inside the list.
 */
package guide.puff.mobile.androidapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import guide.puff.mobile.shared.markers.MarkerMediaRef

/** One saved photo (by index) in the photo gallery: its thumbnail with tap-to-fullscreen, or a camera placeholder while it has no download URL. */
class MarkerPhotoItem(
    private val items: List<MarkerMediaRef>,
    private val onOpenFullscreen: (PhotoView) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val media = items[index]
        val downloadUrl = media.downloadUrl
        if (downloadUrl != null) {
            // The media id is used as the cache key, while newly picked local photos pass none.
            val photo = PhotoView(model = downloadUrl, cacheKey = media.mediaId)
            PhotoThumbnail(
                photo = photo,
                onClick = remember(onOpenFullscreen, photo) { { onOpenFullscreen(photo) } },
            )
        } else {
            // The placeholder is a 72 dp rounded tile whose content description says the photo is
            // loading.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(MaterialTheme.shapes.small)
                    .background(color = PuffColors.surfaceRaised),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_camera),
                    contentDescription = "Фото загружается",
                    tint = PuffColors.textTertiary,
                )
            }
        }
    }
}
