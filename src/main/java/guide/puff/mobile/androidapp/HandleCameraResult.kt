/*
 * Turns a finished camera capture into an open marker form. It reads the current location, stores
 * the photo locally when the capture succeeded, then fills the pending media and location prefill,
 * clears the editing data, and shows the dialog.
 */
package guide.puff.mobile.androidapp

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import guide.puff.mobile.shared.markers.MarkerEditData
import guide.puff.mobile.shared.media.CapturedMediaRepository
import guide.puff.mobile.shared.media.PhotoCompressor
import kotlinx.coroutines.CancellationException

suspend fun handleCameraResult(
    context: Context,
    success: Boolean,
    uri: Uri?,
    photoCompressor: PhotoCompressor,
    capturedMediaRepository: CapturedMediaRepository,
    errorMessage: MutableState<String?>,
    pendingCapturedMedia: MutableState<List<NewPhoto>>,
    dialogPrefill: MutableState<Pair<Double, Double>?>,
    editingData: MutableState<MarkerEditData?>,
    showFormDialog: MutableState<Boolean>,
) {
    val currentLocation = fetchCurrentLocation(context)
    var photo: NewPhoto? = null
    if (success && uri != null) {
        try {
            val localId = captureLocalPhoto(context, photoCompressor, capturedMediaRepository, uri)
            if (localId != null) photo = NewPhoto(uri, localId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorMessage.value = "Не удалось сохранить фото: ${e.message}"
            photo = null
        }
    }
    // The form opens even when the capture failed or storing threw, then with an empty photo list;
    // a null location leaves the prefill null.
    pendingCapturedMedia.value = listOfNotNull(photo)
    dialogPrefill.value = currentLocation?.let { Pair(it.latitude, it.longitude) }
    editingData.value = null
    showFormDialog.value = true
}
