package guide.puff.mobile.androidapp

import androidx.compose.runtime.Composer
import guide.puff.mobile.shared.maps.MapRegionApi
import guide.puff.mobile.shared.maps.OfflineMapRepository
import guide.puff.mobile.shared.markers.MarkerAutofillApi
import guide.puff.mobile.shared.markers.MarkerRepository
import guide.puff.mobile.shared.media.CapturedMediaRepository
import guide.puff.mobile.shared.media.PhotoCompressor
import guide.puff.mobile.shared.team.ActiveTeamRepository
import guide.puff.mobile.shared.team.TeamRepository
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.StateFlow

/**
 * Carries the repositories, the API objects, the HTTP client and the navigation callbacks into one
 * Compose call. changedFlags and defaultFlags are fixed at construction, while changed arrives
 * fresh with each invoke. Both are forwarded side by side and never merged here.
 */
class MapWithMarkersScreenLambda23(
    val client: HttpClient,
    val mapRegionApi: MapRegionApi,
    val markerRepository: MarkerRepository,
    val photoCompressor: PhotoCompressor,
    val capturedMediaRepository: CapturedMediaRepository,
    val offlineMapRepository: OfflineMapRepository,
    val teamRepository: TeamRepository,
    val activeTeamRepository: ActiveTeamRepository,
    val state: StateFlow<*>,
    val onEvent: Function2<*, *, *>,
    val markerAutofillApi: MarkerAutofillApi,
    val onBack: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onOpenNotifications: () -> Unit,
    val onOpenTeams: () -> Unit,
    val changedFlags: Int,
    val defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Every argument is passed by name, so reordering the constructor cannot swap two callbacks of
     * the same type.
     */
    override fun invoke(composer: Composer, changed: Int) {
        mapWithMarkersLambda23(
            client = client, mapRegionApi = mapRegionApi, markerRepository = markerRepository, photoCompressor = photoCompressor, capturedMediaRepository = capturedMediaRepository, offlineMapRepository = offlineMapRepository, teamRepository = teamRepository, activeTeamRepository = activeTeamRepository, state = state, onEvent = onEvent, markerAutofillApi = markerAutofillApi, onBack = onBack, onOpenSettings = onOpenSettings, onOpenNotifications = onOpenNotifications, onOpenTeams = onOpenTeams, changedFlags = changedFlags, defaultFlags = defaultFlags, composer = composer, changed = changed            )
    }
}
