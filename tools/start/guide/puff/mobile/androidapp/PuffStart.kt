package guide.puff.mobile.androidapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInApiServer

/**
 * The start (README): the host's part only. Starts the backend stand-in on 127.0.0.1, points the app at it through
 * puff.api.base.url, and launches MainActivity under Robolectric (HostApplication installs the keystore stand-in),
 * then prints what the screen shows. Run: mvn -B test -Dtest=PuffStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class PuffStart {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        private lateinit var server: StandInApiServer

        // Before the application is created: its AppContainer reads the setting once.
        @BeforeClass @JvmStatic fun startBackend() {
            server = StandInApiServer(requestedPort = 0, host = "127.0.0.1").start()
            System.setProperty("puff.api.base.url", server.baseUrl)
            println("Backend stand-in: ${server.baseUrl}")
        }

        @AfterClass @JvmStatic fun stopBackend() = server.stop()
    }

    @Test fun start() {
        compose.waitForIdle()
        println("Screen:\n" + compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    }
}
