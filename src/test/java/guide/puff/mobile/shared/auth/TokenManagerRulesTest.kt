/*
 * Checks how TokenManager handles a refresh against a local StandInApiServer. When the server
 * refuses the refresh, the session ends both in memory and in PlatformSecureStorage. When the
 * refresh is cancelled or hits a transport error, the session is kept. Every manager built by
 * newTokenManager reads the same storage, so a fresh one shows what was persisted.
 */
package guide.puff.mobile.shared.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import guide.puff.mobile.shared.net.ApiConfig
import guide.puff.mobile.shared.net.createHttpClient
import java.io.IOException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInApiServer

@RunWith(RobolectricTestRunner::class)
class TokenManagerRulesTest {
    @Test fun aFailedRefreshLogsOutAndForgetsTheStoredTokens() {
        val server = StandInApiServer(requestedPort = 0, host = "127.0.0.1").start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // This is a factory, not one instance: a manager built after a change reads storage anew,
        // so it shows whether tokens outlived the first manager's memory.
        val newTokenManager = { TokenManager(createHttpClient(), ApiConfig(server.baseUrl), PlatformSecureStorage(context)) }
        server.createUser("refresh@puff.test", "secret123")
        val tokens = newTokenManager()

        runBlocking { tokens.login("refresh@puff.test", "secret123") }
        // Makes the server reject the stored refresh token, so the next refresh is an answered
        // refusal rather than a transport failure.
        server.revokeRefreshTokens()
        assertNull(runBlocking { tokens.refreshAndGetAccessToken() })
        assertFalse(tokens.loggedIn.value || tokens.isLoggedIn || newTokenManager().isLoggedIn)
        assertNull(runBlocking { tokens.currentAccessToken() })

        // A refresh cancelled in flight, or one that gets no answer at all (the server is gone),
        // refuses nothing: the cancellation or the transport error is thrown on, the tokens stay.
        runBlocking { tokens.login("refresh@puff.test", "secret123") }
        // UNDISPATCHED runs the refresh up to its first suspension before cancel is called, so the
        // cancellation arrives while the request is in flight.
        runBlocking { launch(start = CoroutineStart.UNDISPATCHED) { tokens.refreshAndGetAccessToken() }.cancel() }
        assertTrue(tokens.loggedIn.value && newTokenManager().isLoggedIn)
        server.stop()
        // With the server stopped, the refresh gets a connection failure, which surfaces as an
        // IOException rather than a null token.
        assertThrows(IOException::class.java) { runBlocking { tokens.refreshAndGetAccessToken() } }
        assertTrue(tokens.isLoggedIn && newTokenManager().isLoggedIn)
    }
}
