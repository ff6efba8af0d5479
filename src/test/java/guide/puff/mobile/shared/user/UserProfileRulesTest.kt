/*
 * Robolectric tests of how profile changes behave when the test server fails requests. Each test
 * creates a server user, signs in (login, then sync bootstrap), and primes the server to fail the
 * next request(s) on one endpoint. It then checks the user stored on the server, the local profile
 * and the error thrown. A display-name change gets past one failure but not two; a password change
 * surfaces a 400 but gets past a 502.
 */
package guide.puff.mobile.shared.user

import androidx.test.core.app.ApplicationProvider
import guide.puff.mobile.androidapp.AppJobTest
import guide.puff.mobile.androidapp.PuffApplication
import guide.puff.mobile.shared.net.SyncHttpException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserProfileRulesTest : AppJobTest() {
    private val container = ApplicationProvider.getApplicationContext<PuffApplication>().container
    private val profiles = container.userProfileRepository

    private fun signIn(email: String, password: String) = runBlocking {
        container.tokenManager.login(email, password)
        container.syncEngine.bootstrap()
    }

    @Test fun displayNameChangeIsRetriedOnceAndASecondFailureReachesTheCaller() {
        val me = server.createUser("retry-name@puff.test", "secret123")
        signIn("retry-name@puff.test", "secret123")
        server.failNext("PATCH", "/me", 503)
        // Only one 503 is primed, so this call returns normally; the server and the locally
        // observed profile both show the new name.
        runBlocking { profiles.updateDisplayName("Егерь") }
        assertEquals("Егерь", server.user(me)!!.displayName)
        assertEquals("Егерь", runBlocking { profiles.observeCurrent().first() }!!.displayName)

        // Two failures cover the first attempt and one retry, so the error reaches the caller and
        // the server keeps the earlier name.
        server.failNext("PATCH", "/me", 400, times = 2)
        assertThrows(SyncHttpException::class.java) { runBlocking { profiles.updateDisplayName("Лесник") } }
        assertEquals("Егерь", server.user(me)!!.displayName)
    }

    /** A retry would repeat the same request and, the fault used up, change the password. */
    @Test fun passwordChangeRetriesAServerErrorButNeverAClientError() {
        server.createUser("retry-pass@puff.test", "secret123")
        signIn("retry-pass@puff.test", "secret123")
        server.failNext("POST", "/me/password", 400)
        val e = assertThrows(SyncHttpException::class.java) { runBlocking { profiles.changePassword("secret123", "new-secret1") } }
        // The status code on the exception is the one the server was primed with, and the password
        // is unchanged.
        assertEquals(400, e.statusCode)
        assertEquals("secret123", server.userByEmailAddress("retry-pass@puff.test")!!.password)

        // The token is read before the successful change so the last assertion can show that the
        // change replaced it.
        val before = runBlocking { container.tokenManager.currentAccessToken() }
        server.failNext("POST", "/me/password", 502)
        runBlocking { profiles.changePassword("secret123", "new-secret1") }
        assertEquals("new-secret1", server.userByEmailAddress("retry-pass@puff.test")!!.password)
        assertNotEquals(before, runBlocking { container.tokenManager.currentAccessToken() })
    }
}
