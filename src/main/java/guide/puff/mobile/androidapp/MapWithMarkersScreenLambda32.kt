package guide.puff.mobile.androidapp

import android.content.Context
import androidx.compose.runtime.MutableState
import guide.puff.mobile.shared.markers.MarkerDetailsInput
import guide.puff.mobile.shared.markers.MarkerRepository
import guide.puff.shared.model.Visibility
import kotlinx.coroutines.CoroutineScope

/**
 * This eight-argument callback takes a submitted marker form. The per-call values (name,
 * coordinates, visibility, teamId, labels, details and mediaUris) are forwarded unchanged. A null
 * teamId is passed on as null.
 */
class MapWithMarkersScreenLambda32(
    val scope: CoroutineScope,
    val composeSaving: MutableState<*>,
    val composeMode: MutableState<*>,
    val errorMessage: MutableState<*>,
    val selectedMarkerId: MutableState<*>,
    val markerRepository: MarkerRepository,
    val context: Context,
    val markers: MutableState<*>
) : Function8<String, Double, Double, Visibility, String?, List<*>, MarkerDetailsInput, List<*>, Unit> {
    /**
     * It returns Unit, so nothing comes back to the caller from this call.
     */
    override fun invoke(name: String, latitude: Double, longitude: Double, visibility: Visibility, teamId: String?, labels: List<*>, details: MarkerDetailsInput, mediaUris: List<*>) {
        mapWithMarkersLambda32(
            scope = scope, composeSaving = composeSaving, composeMode = composeMode, errorMessage = errorMessage, selectedMarkerId = selectedMarkerId, markerRepository = markerRepository, context = context, markers = markers, name = name, latitude = latitude, longitude = longitude, visibility = visibility, teamId = teamId, labels = labels, details = details, mediaUris = mediaUris            )
    }
}
