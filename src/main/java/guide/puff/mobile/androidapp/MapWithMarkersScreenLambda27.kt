package guide.puff.mobile.androidapp

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import guide.puff.mobile.shared.maps.MapRegionApi
import guide.puff.mobile.shared.maps.OfflineMapRepository
import io.ktor.client.HttpClient

/**
 * This content lambda takes the padding per call instead of capturing it, so one instance keeps
 * working when the surrounding insets change. The State and MutableState fields are holders shared
 * with whoever built this instance. A value written to one of them by either side is seen by the
 * other.
 */
class MapWithMarkersScreenLambda27(
    val client: HttpClient,
    val mapRegionApi: MapRegionApi,
    val offlineMapRepository: OfflineMapRepository,
    val context: Context,
    val cameraLauncher: ManagedActivityResultLauncher<*, *>,
    val galleryLauncher: ManagedActivityResultLauncher<*, *>,
    val uiState: State<*>,
    val createMode: MutableState<*>,
    val spacerHeightPx: State<*>,
    val pendingCameraPositionMarker: MutableState<*>,
    val pendingCameraPositionGps: MutableState<*>,
    val appliedGpsAtLaunch: MutableState<*>,
    val appliedGpsZoomAtLaunch: MutableState<*>,
    val downloadStates: State<*>,
    val activeDownloads: State<*>,
    val globalCursorLat: MutableState<*>,
    val globalCursorLng: MutableState<*>,
    val showRegionPicker: MutableState<*>,
    val showCancelDownloadDialog: MutableState<*>,
    val regionToCancel: MutableState<*>
) : Function3<PaddingValues, Composer, Int, Unit> {
    /**
     * paddingValues, composer and changed are the only inputs that vary per call. The other twenty
     * arguments all come from the fields.
     */
    override fun invoke(paddingValues: PaddingValues, composer: Composer, changed: Int) {
        mapWithMarkersLambda27(
            client = client, mapRegionApi = mapRegionApi, offlineMapRepository = offlineMapRepository, context = context, cameraLauncher = cameraLauncher, galleryLauncher = galleryLauncher, uiState = uiState, createMode = createMode, spacerHeightPx = spacerHeightPx, pendingCameraPositionMarker = pendingCameraPositionMarker, pendingCameraPositionGps = pendingCameraPositionGps, appliedGpsAtLaunch = appliedGpsAtLaunch, appliedGpsZoomAtLaunch = appliedGpsZoomAtLaunch, downloadStates = downloadStates, activeDownloads = activeDownloads, globalCursorLat = globalCursorLat, globalCursorLng = globalCursorLng, showRegionPicker = showRegionPicker, showCancelDownloadDialog = showCancelDownloadDialog, regionToCancel = regionToCancel, paddingValues = paddingValues, composer = composer, changed = changed            )
    }
}
