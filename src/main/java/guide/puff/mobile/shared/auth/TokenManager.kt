/*
 * Keeps the access and refresh token pair in memory and in PlatformSecureStorage, loading both
 * when the object is built. Login, register and applyExternalTokens all end in persist, which
 * overwrites both tokens and sets loggedIn to true; logout clears both and sets it false. As a
 * TokenProvider it hands out the cached access token and, under a mutex, trades the refresh token
 * for a new pair at the refresh endpoint. Being logged in means only that a refresh token is held.
 */
package guide.puff.mobile.shared.auth

import guide.puff.mobile.shared.net.ApiConfig
import guide.puff.mobile.shared.net.AuthException
import guide.puff.mobile.shared.net.requireAuthSuccess
import guide.puff.shared.api.auth.AuthTokensResponse
import guide.puff.shared.api.auth.LoginRequest
import guide.puff.shared.api.auth.RefreshRequest
import guide.puff.shared.api.auth.RegisterRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TokenManager(
    private val httpClient: HttpClient,
    private val apiConfig: ApiConfig,
    private val storage: PlatformSecureStorage,
) : TokenProvider {
    /**
     * Read once here; within this class storage is written only by persist and logout, so memory
     * and storage stay matched.
     */
    private var accessToken: String? = storage.getString(KEY_ACCESS)
    private var refreshToken: String? = storage.getString(KEY_REFRESH)
    private val refreshMutex = Mutex()

    /**
     * True whenever a refresh token is held, even if the access token is null or expired.
     */
    val isLoggedIn: Boolean
        get() = refreshToken != null

    /** isLoggedIn as it changes, so the UI also follows the logout of a refused refresh. */
    private val loggedInState = MutableStateFlow(isLoggedIn)
    /**
     * loggedInState reads isLoggedIn when built, so it must stay declared after refreshToken;
     * moved above it, it would start false.
     */
    val loggedIn: StateFlow<Boolean> = loggedInState

    @Throws(AuthException::class)
    suspend fun login(email: String, password: String) {
        // Tokens are parsed and persisted only after requireAuthSuccess has passed the response
        // on.
        val response =
            httpClient.post("${apiConfig.baseUrl}/auth/login") {
                contentType(ContentType.Application.Json)
                setBody(LoginRequest(email, password))
            }.requireAuthSuccess()
        val tokens = response.body<AuthTokensResponse>()
        persist(tokens)
    }

    @Throws(AuthException::class)
    suspend fun register(email: String, password: String, displayName: String) {
        val response =
            httpClient.post("${apiConfig.baseUrl}/auth/register") {
                contentType(ContentType.Application.Json)
                setBody(RegisterRequest(email, password, displayName))
            }.requireAuthSuccess()
        val tokens = response.body<AuthTokensResponse>()
        persist(tokens)
    }

    /**
     * Stores a pair obtained elsewhere, with no request, by the same path as a login.
     */
    fun applyExternalTokens(tokens: AuthTokensResponse) {
        persist(tokens)
    }

    /**
     * Runs outside refreshMutex; the refresh path calls it while holding the lock.
     */
    fun logout() {
        accessToken = null
        refreshToken = null
        storage.remove(KEY_ACCESS)
        storage.remove(KEY_REFRESH)
        loggedInState.value = false
    }

    /**
     * No request or expiry check; a new value comes only through persist.
     */
    override suspend fun currentAccessToken(): String? = accessToken

    override suspend fun refreshAndGetAccessToken(): String? {
        // Serialized so concurrent callers don't refresh at the same time; a refusal logs out.
        return refreshMutex.withLock {
            // With no refresh token, as after logout, null comes back and nothing is sent. A
            // caller that waited on the lock still sends its own request, with the refresh token
            // the previous holder stored.
            val refresh = refreshToken ?: return@withLock null
            // A non-success status or a body that doesn't parse ends in logout below. Cancellation
            // and a transport error are thrown on and keep the tokens, as the server refused nothing.
            val result = runCatching {
                val response =
                    httpClient.post("${apiConfig.baseUrl}/auth/refresh") {
                        contentType(ContentType.Application.Json)
                        setBody(RefreshRequest(refresh))
                    }.requireAuthSuccess()
                response.body<AuthTokensResponse>()
            }
            result.fold(
                onSuccess = { tokens ->
                    persist(tokens)
                    tokens.accessToken
                },
                onFailure = {
                    if (it is CancellationException || it is IOException) throw it
                    logout()
                    null
                },
            )
        }
    }

    /**
     * The flow is set last, after both tokens are in memory and storage.
     */
    private fun persist(tokens: AuthTokensResponse) {
        accessToken = tokens.accessToken
        refreshToken = tokens.refreshToken
        storage.putString(KEY_ACCESS, tokens.accessToken)
        storage.putString(KEY_REFRESH, tokens.refreshToken)
        loggedInState.value = true
    }

    companion object {
        /**
         * Renaming these keys leaves tokens saved earlier unread, so stored sessions would look
         * logged out.
         */
        private const val KEY_ACCESS = "auth_access_token"
        private const val KEY_REFRESH = "auth_refresh_token"
    }
}
