package guide.puff.mobile.androidapp

import android.content.Context
import androidx.compose.runtime.MutableState
import guide.puff.mobile.shared.media.CapturedMediaRepository
import guide.puff.mobile.shared.media.PhotoCompressor
import kotlinx.coroutines.CoroutineScope

/**
 * Receives the list of picked URIs and forwards it as given, even when it is empty. capturedMedia
 * and processingMedia are shared holders, so changes made through them reach the caller.
 */
class MapWithMarkersScreenLambda79(
    val scope: CoroutineScope,
    val context: Context,
    val photoCompressor: PhotoCompressor,
    val capturedMediaRepository: CapturedMediaRepository,
    val capturedMedia: MutableState<*>,
    val processingMedia: MutableState<*>
) : Function1<List<*>, Unit> {
    override fun invoke(uris: List<*>) {
        mapWithMarkersLambda79(
            scope = scope, context = context, photoCompressor = photoCompressor, capturedMediaRepository = capturedMediaRepository, capturedMedia = capturedMedia, processingMedia = processingMedia, uris = uris        )
    }
}
