/*
 * Stores one camera photo locally through captureLocalPhoto and appends it to newPhotos, or puts a
 * failure text in photoUploadError if storing throws.
 */
package guide.puff.mobile.androidapp

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import guide.puff.mobile.shared.media.CapturedMediaRepository
import guide.puff.mobile.shared.media.PhotoCompressor

suspend fun addCameraPhoto(
    context: Context,
    photoCompressor: PhotoCompressor,
    capturedMediaRepository: CapturedMediaRepository,
    uri: Uri,
    newPhotos: MutableState<List<NewPhoto>>,
    photoUploadError: MutableState<String?>,
) {
    try {
        val localId = captureLocalPhoto(context, photoCompressor, capturedMediaRepository, uri)
        if (localId != null) {
            // A null id adds nothing and sets no error; the list is replaced with a new one rather
            // than mutated, so the state sees a change.
            newPhotos.value = newPhotos.value + NewPhoto(uri, localId)
        }
    } catch (e: Exception) {
        photoUploadError.value = "Не удалось сохранить фото: ${e.message}"
    }
}
