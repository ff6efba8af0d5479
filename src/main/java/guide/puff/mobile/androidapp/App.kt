/*
 * Renders the app's root UI from one AppContainer, switching between the login screen and the map
 * screen on a logged-in flag held in Compose state. While logged in, the map is always drawn, and
 * the offline maps, team list and profile screens open as full-width dialogs over it, chosen by a
 * Screen value that their back or dismiss actions reset to Map. A change to logged in starts a
 * bootstrap-or-pull sync wrapped in SyncStatusTracker, and a scheduled background sync runs
 * instead if it throws. Sync conflicts from the engine are shown one at a time in a dialog
 * composed after the themed surface.
 */
package guide.puff.mobile.androidapp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import guide.puff.mobile.androidapp.sync.SyncScheduler
import guide.puff.mobile.androidapp.sync.SyncStatusTracker

/** Root composable: shows login or map screen depending on auth state.
 *  While logged in, does a bootstrap pull (or regular pull) and falls back to a background sync on failure. */
@Composable
fun App(container: AppContainer) {
    // Read once on first composition; afterwards the login and logout callbacks below change
    // it, and so does a logout in TokenManager (a refused refresh), followed here.
    var isLoggedIn by remember { mutableStateOf(container.tokenManager.isLoggedIn) }
    // Only false emissions are acted on, so becoming logged in happens only through LoginScreen's
    // callback; keyed on container, so collection restarts only if a different container is
    // passed.
    LaunchedEffect(container) { container.tokenManager.loggedIn.collect { if (!it) isLoggedIn = false } }
    // Screen.Map means no dialog is open; the map itself is drawn whenever logged in, whatever
    // this value is.
    var screen : Screen by remember { mutableStateOf(Screen.Map) }
    // Non-null layers TeamDetailScreen over the team list; it is read only while screen is
    // TeamList.
    var selectedTeamId by remember { mutableStateOf<String?>(null) }

    val context = LocalContext.current
    // Collected as state so the conflict dialog at the end recomposes whenever the engine's
    // conflict list changes.
    val conflicts by container.syncEngine.conflicts.collectAsState()

    // After login, do a full bootstrap pull (if needed)
    LaunchedEffect(isLoggedIn) {
        // The effect reruns on every change of isLoggedIn, but only a run that sees true does any
        // work.
        if (isLoggedIn) {
            try {
                SyncStatusTracker.track {
                    // Any Exception from the pull or the tracker lands in the catch, which hands
                    // syncing to SyncScheduler rather than letting it escape the effect.
                    container.syncEngine.bootstrapOrPull()
                }
            } catch (_: Exception) {
                // Fallback: regular background sync
                SyncScheduler.triggerNow(context)
            }
        }
    }

    PuffTheme {
        Surface(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            color = PuffColors.surfaceApp,
        ) {
            if (isLoggedIn) {
                // onLogout ends the session, clears local sync data, then flips the flag, which
                // swaps this screen for LoginScreen.
                MapWithMarkersScreen(
                    httpClient = container.httpClient,
                    mapRegionApi = container.mapRegionApi,
                    markerRepository = container.markerRepository,
                    photoCompressor = container.photoCompressor,
                    capturedMediaRepository = container.capturedMediaRepository,
                    offlineMapRepository = container.offlineMapRepository,
                    teamRepository = container.teamRepository,
                    activeTeamRepository = container.activeTeamRepository,
                    lastSyncedAt = container.syncEngine.lastSyncedAt,
                    refreshMediaUrls = container.syncEngine::refreshMediaUrls,
                    markerAutofillApi = container.markerAutofillApi,
                    onLogout = {
                        container.tokenManager.logout()
                        container.syncEngine.clearLocalData()
                        isLoggedIn = false
                    },
                    onOpenOfflineMaps = { screen = Screen.OfflineMaps },
                    onOpenTeams = { screen = Screen.TeamList },
                    onOpenProfile = { screen = Screen.Profile },
                )

                // usePlatformDefaultWidth set to false lets the dialog content take the full width
                // instead of the platform's default dialog width.
                if (screen == Screen.OfflineMaps) {
                    Dialog(
                        onDismissRequest = { screen = Screen.Map },
                        properties = DialogProperties(
                            usePlatformDefaultWidth = false,
                        ),
                    ) {
                        OfflineRegionsScreen(
                            mapRegionApi = container.mapRegionApi,
                            offlineMapRepository = container.offlineMapRepository,
                            onBack = { screen = Screen.Map },
                        )
                    }
                }

                if (screen == Screen.TeamList) {
                    Dialog(
                        onDismissRequest = { screen = Screen.Map },
                        properties = DialogProperties(
                            usePlatformDefaultWidth = false,
                        ),
                    ) {
                        // Picking a team only sets selectedTeamId; the list stays open beneath the
                        // detail dialog.
                        TeamListScreen(
                            teamRepository = container.teamRepository,
                            onOpenTeam = { teamId -> selectedTeamId = teamId },
                            onBack = { screen = Screen.Map },
                        )
                    }
                    // Layer the team detail on top of the list
                    selectedTeamId?.let { teamId ->
                        Dialog(
                            onDismissRequest = { selectedTeamId = null },
                            properties = DialogProperties(
                                usePlatformDefaultWidth = false,
                            ),
                        ) {
                            // currentUserId() is read whenever this dialog recomposes.
                            TeamDetailScreen(
                                teamId = teamId,
                                teamRepository = container.teamRepository,
                                currentUserId = container.currentUserId(),
                                onBack = { selectedTeamId = null },
                            )
                        }
                    }
                }

                if (screen == Screen.Profile) {
                    Dialog(
                        onDismissRequest = { screen = Screen.Map },
                        properties = DialogProperties(
                            usePlatformDefaultWidth = false,
                        ),
                    ) {
                        ProfileScreen(
                            userProfileRepository = container.userProfileRepository,
                            onBack = { screen = Screen.Map },
                        )
                    }
                }
            } else {
                // LoginScreen works with tokenManager itself and only reports success, which sets
                // the flag and starts the sync effect above.
                LoginScreen(
                    tokenManager = container.tokenManager,
                    onLoggedIn = { isLoggedIn = true },
                )
            }
        }
    }

    // Show conflict dialog if there are pending conflicts
    val firstConflict = conflicts.firstOrNull()
    // Only the first pending conflict is shown; the next appears once the engine's list changes
    // after a resolution.
    if (firstConflict != null) {
        // Keeping the local version triggers an immediate sync so it can be sent, while taking the
        // server version schedules nothing.
        SyncConflictDialog(
            conflict = firstConflict,
            onKeepMine = {
                container.syncEngine.resolveKeepMine(firstConflict)
                SyncScheduler.triggerNow(context)
            },
            onTakeServer = {
                container.syncEngine.resolveTakeServer(firstConflict)
            },
        )
    }
}
