package guide.puff.mobile.androidapp

import android.content.Context
import androidx.compose.runtime.MutableState
import guide.puff.mobile.shared.media.CapturedMediaRepository
import guide.puff.mobile.shared.media.PhotoCompressor
import kotlinx.coroutines.CoroutineScope

/**
 * Receives only a success flag. The capture URI reaches the call only through the
 * pendingCaptureUri holder, which is read when invoke runs. A false flag is forwarded too and is
 * not filtered here.
 */
class MapWithMarkersScreenLambda80(
    val scope: CoroutineScope,
    val pendingCaptureUri: MutableState<*>,
    val context: Context,
    val photoCompressor: PhotoCompressor,
    val capturedMediaRepository: CapturedMediaRepository,
    val capturedMedia: MutableState<*>,
    val processingMedia: MutableState<*>
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        mapWithMarkersLambda80(
            scope = scope, pendingCaptureUri = pendingCaptureUri, context = context, photoCompressor = photoCompressor, capturedMediaRepository = capturedMediaRepository, capturedMedia = capturedMedia, processingMedia = processingMedia, success = success        )
    }
}
