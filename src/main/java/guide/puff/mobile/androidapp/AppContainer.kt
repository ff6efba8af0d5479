/*
 * Builds the app's shared object graph once from a Context: secure storage, one HTTP client, the
 * API base config, token handling, the local database, and the APIs and repositories wired on top
 * of them. Kotlin initializes these properties top to bottom, so each one must stay below
 * everything it uses; moving a line above its dependencies leaves it reading an uninitialized
 * null. Authenticated network calls go through the token manager's authorized client, and local
 * state lives in one database that the repositories and the sync engine share.
 */
package guide.puff.mobile.androidapp

import android.content.Context
import guide.puff.mobile.shared.randomUuid
import guide.puff.mobile.shared.auth.PlatformSecureStorage
import guide.puff.mobile.shared.auth.TokenManager
import guide.puff.mobile.shared.db.DatabaseDriverFactory
import guide.puff.mobile.shared.db.PuffDatabase
import guide.puff.mobile.shared.maps.MapRegionApi
import guide.puff.mobile.shared.maps.OfflineMapRepository
import guide.puff.mobile.shared.markers.MarkerApi
import guide.puff.mobile.shared.markers.MarkerAutofillApi
import guide.puff.mobile.shared.markers.MarkerRepository
import guide.puff.mobile.shared.media.AppFileStore
import guide.puff.mobile.shared.media.CapturedMediaRepository
import guide.puff.mobile.shared.media.MediaApi
import guide.puff.mobile.shared.media.PhotoCompressor
import guide.puff.mobile.shared.net.ApiConfig
import guide.puff.mobile.shared.net.AuthorizedApiClient
import guide.puff.mobile.shared.net.createHttpClient
import guide.puff.mobile.shared.sync.SyncEngine
import guide.puff.mobile.shared.team.ActiveTeamRepository
import guide.puff.mobile.shared.team.TeamApi
import guide.puff.mobile.shared.team.TeamRepository
import guide.puff.mobile.shared.user.UserApi
import guide.puff.mobile.shared.user.UserProfileRepository

import io.ktor.client.HttpClient

class AppContainer(context: Context) {
    private val secureStorage = PlatformSecureStorage(context)
    val httpClient: HttpClient = createHttpClient()
    /** BuildConfig.API_BASE_URL, unless the JVM property puff.api.base.url points the app elsewhere. */
    private val apiConfig = ApiConfig(System.getProperty("puff.api.base.url") ?: BuildConfig.API_BASE_URL)
    /**
     * Gets the plain httpClient rather than the authorized client, so its own token requests do
     * not depend on the authorized client's token handling.
     */
    val tokenManager = TokenManager(httpClient, apiConfig, secureStorage)
    /**
     * Every API below receives this client, which attaches credentials from tokenManager, so it
     * must be built after tokenManager.
     */
    private val authorizedApiClient = AuthorizedApiClient(httpClient, tokenManager)
    /**
     * Read once per container; on first launch a random UUID is generated and saved, so later
     * launches reuse the same id for SyncEngine.
     */
    private val deviceId =
        secureStorage.getString(KEY_DEVICE_ID) ?: randomUuid().also {
            secureStorage.putString(KEY_DEVICE_ID, it)
        }

    private val markerApi = MarkerApi(apiConfig, authorizedApiClient)
    private val teamApi = TeamApi(apiConfig, authorizedApiClient)
    private val userApi = UserApi(apiConfig, authorizedApiClient)

    val mapRegionApi = MapRegionApi(apiConfig, authorizedApiClient)
    val markerAutofillApi = MarkerAutofillApi(apiConfig, authorizedApiClient)
    /**
     * Unlike the other APIs, MediaApi also gets the raw httpClient next to the authorized one.
     */
    private val mediaApi = MediaApi(apiConfig, authorizedApiClient, httpClient)

    /**
     * One database instance is shared by every repository and by syncEngine, so they all read and
     * write the same local state.
     */
    private val database = PuffDatabase(DatabaseDriverFactory(context).createDriver())

    val photoCompressor = PhotoCompressor()

    private val appFileStore = AppFileStore(context)
    val capturedMediaRepository =
        CapturedMediaRepository(database, mediaApi, appFileStore)

    val activeTeamRepository = ActiveTeamRepository(database)
    /**
     * Depends on activeTeamRepository and capturedMediaRepository, which is why both are declared
     * above it.
     */
    val markerRepository = MarkerRepository(database, activeTeamRepository, capturedMediaRepository)
    val offlineMapRepository = OfflineMapRepository(database)
    val teamRepository = TeamRepository(database, teamApi, activeTeamRepository)
    val userProfileRepository = UserProfileRepository(database, userApi, tokenManager)
    val syncEngine =
        SyncEngine(
            database = database,
            markerApi = markerApi,
            teamApi = teamApi,
            userApi = userApi,
            activeTeamRepository = activeTeamRepository,
            deviceId = deviceId,
        )

    /** The current user's id, or null when no profile is stored. */
    fun currentUserId(): String? = database.userProfileQueries.selectCurrent().executeAsOneOrNull()?.id

    companion object {
        /**
         * Renaming this key orphans the stored value, so existing installs would generate and
         * store a new device id.
         */
        private const val KEY_DEVICE_ID = "device_id"
    }
}
