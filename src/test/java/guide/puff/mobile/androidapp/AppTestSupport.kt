package guide.puff.mobile.androidapp

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.AfterClass
import org.junit.BeforeClass
import stubs.server.StandInApiServer

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Job tests run the real app (MainActivity, PuffApplication's AppContainer) against the backend stand-in, which is
 * started before the application is created so that AppContainer reads its URL.
 */
abstract class AppJobTest {
    companion object {
        lateinit var server: StandInApiServer

        @BeforeClass @JvmStatic fun startBackend() {
            server = StandInApiServer(requestedPort = 0, host = "127.0.0.1").start()
            System.setProperty("puff.api.base.url", server.baseUrl)
        }

        @AfterClass @JvmStatic fun stopBackend() = server.stop()
    }
}

val AppRule.container: AppContainer get() = (activity.application as PuffApplication).container

/** Waits (up to [timeoutMs]) until a node with [text] (or that content description) exists. */
fun AndroidComposeTestRule<*, out ComponentActivity>.awaitText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) {
        onAllNodes(hasText(text, substring = true, ignoreCase = true) or hasContentDescription(text))
            .fetchSemanticsNodes().isNotEmpty()
    }

/** Signs in through the sign-in screen, as a user would. */
fun AppRule.signIn(email: String, password: String) {
    onNodeWithText("Эл. почта").performTextInput(email)
    onNodeWithText("Пароль").performTextInput(password)
    onNodeWithText("Войти", ignoreCase = true).performClick()
}
