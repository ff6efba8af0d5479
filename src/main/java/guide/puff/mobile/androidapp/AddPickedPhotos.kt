/*
 * Stores each picked photo locally, in order, and appends every one that gets an id to newPhotos,
 * writing a failure text into photoUploadError instead of stopping.
 */
package guide.puff.mobile.androidapp

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import guide.puff.mobile.shared.media.CapturedMediaRepository
import guide.puff.mobile.shared.media.PhotoCompressor

suspend fun addPickedPhotos(
    uris: List<Uri>,
    context: Context,
    photoCompressor: PhotoCompressor,
    capturedMediaRepository: CapturedMediaRepository,
    newPhotos: MutableState<List<NewPhoto>>,
    photoUploadError: MutableState<String?>,
) {
    for (uri in uris) {
        // The try sits inside the loop, so a failing uri skips only itself; when several fail,
        // only the last message remains.
        try {
            val localId = captureLocalPhoto(context, photoCompressor, capturedMediaRepository, uri)
            if (localId != null) {
                newPhotos.value = newPhotos.value + NewPhoto(uri, localId)
            }
        } catch (e: Exception) {
            photoUploadError.value = "Не удалось добавить фото: ${e.message}"
        }
    }
}
