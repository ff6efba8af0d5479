/*
 * Creates a marker when editingId is null, or otherwise updates that marker and attaches the draft
 * media to it. On success it clears the error and asks SyncScheduler to run now; on failure it
 * stores a message instead.
 */
package guide.puff.mobile.androidapp

import android.content.Context

import androidx.compose.runtime.MutableState

import guide.puff.mobile.androidapp.sync.SyncScheduler
import guide.puff.mobile.shared.markers.MarkerDetailsInput
import guide.puff.mobile.shared.markers.MarkerRepository
import guide.puff.mobile.shared.markers.MarkerResourceInput
import guide.puff.shared.api.sync.GeoPoint
import guide.puff.shared.model.Visibility

suspend fun saveMarker(
    editingId: String?,
    markerRepository: MarkerRepository,
    title: String,
    visibility: Visibility,
    activity: String,
    resources: List<MarkerResourceInput>,
    details: MarkerDetailsInput,
    draftMediaIds: List<String>,
    lat: Double?,
    lon: Double?,
    context: Context,
    errorMessage: MutableState<String?>,
) {
    try {
        // A new marker needs both coordinates: a null lat or lon throws at the !! below, and the
        // catch turns that into the error text.
        if (editingId == null) {
            markerRepository.createMarker(
                title,
                GeoPoint(lat!!, lon!!),
                visibility,
                activity,
                resources,
                draftMediaIds,
                details,
            )
        } else {
            markerRepository.updateMarker(
                editingId,
                title,
                visibility,
                activity,
                resources,
                details,
            )
            // Media are attached only after the field update; if the update throws, no media are
            // added.
            markerRepository.addMediaToMarker(editingId, draftMediaIds)
        }
        errorMessage.value = null
    } catch (e: Exception) {
        errorMessage.value = "Не удалось сохранить точку: ${e.message}"
        // The early return means a failed save never triggers sync.
        return
    }
    SyncScheduler.triggerNow(context)
}
