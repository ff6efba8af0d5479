package guide.puff.mobile.androidapp

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.runtime.key
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest : AppJobTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun onSignInScreen() =
        rule.onAllNodes(hasText("Войти", ignoreCase = true)).fetchSemanticsNodes().isNotEmpty()

    @Test fun createAccountOpensTheMapAndRunsTheFirstSync() {
        rule.onNodeWithText("Создать аккаунт", ignoreCase = true).performClick()
        rule.onNodeWithText("Имя").performTextInput("Охотник")
        rule.onNodeWithText("Эл. почта").performTextInput("new@puff.test")
        rule.onNodeWithText("Пароль").performTextInput("secret123")
        rule.onNodeWithText("Создать аккаунт", ignoreCase = true).performClick()
        rule.awaitText("Меню")
        val user = server.userByEmailAddress("new@puff.test")!!
        assertEquals("Охотник", user.displayName)
        // The first sync stored the profile (and the cursor) it pulled.
        rule.waitUntil(15_000) { rule.container.currentUserId() == user.id }
        rule.awaitText("Синхронизировано:")
    }

    @Test fun signInRefusesEmptyFieldsAndAWrongPasswordThenOpensTheMap() {
        server.createUser("known@puff.test", "secret123")
        server.clearRequestLog()
        rule.onNodeWithText("Войти", ignoreCase = true).performClick()
        rule.awaitText("Заполните эл. почту и пароль")
        assertTrue(server.requestLog().isEmpty())

        rule.signIn("known@puff.test", "wrong-password")
        rule.awaitText("Неверный email или пароль")
        assertTrue(onSignInScreen())

        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("secret123")
        rule.onNodeWithText("Войти", ignoreCase = true).performClick()
        rule.awaitText("Меню")
    }

    /**
     * A restart as near as one test allows: the activity shows the app's root afresh (key) over a new AppContainer
     * (what a new PuffApplication builds) on the same storage, so only what PlatformSecureStorage kept signs it in.
     * (scenario.recreate() does not serve: Robolectric starts the new activity's map, and its tile server on the
     * fixed port, before the old activity's composition is gone.)
     */
    @Test fun aRestartedAppIsStillSignedIn() {
        server.createUser("back@puff.test", "secret123")
        rule.signIn("back@puff.test", "secret123")
        rule.awaitText("Меню")
        val context = rule.activity.applicationContext
        val token = runBlocking { rule.container.tokenManager.currentAccessToken() }!!

        val restarted = AppContainer(context)
        rule.runOnUiThread { rule.activity.setContent { key(restarted) { App(restarted) } } }
        rule.awaitText("Меню")
        assertFalse(onSignInScreen())
        assertEquals(token, runBlocking { restarted.tokenManager.currentAccessToken() })
        // Kept encrypted (keys and values), never as plain text.
        val raw = context.getSharedPreferences("guide.puff.mobile.secure_prefs", Context.MODE_PRIVATE).all.toString()
        assertFalse(raw.contains(token) || raw.contains("auth_access_token"))
    }

    @Test fun anExpiredTokenIsRefreshedOnceAndARefusedRefreshEndsInSignIn() {
        server.createUser("expiring@puff.test", "secret123")
        rule.signIn("expiring@puff.test", "secret123")
        rule.awaitText("Синхронизировано:", 15_000)

        server.expireAccessTokens()
        server.clearRequestLog()
        rule.menu("Синхронизировать")
        // The app's calls (not the map's archive reads), without their queries.
        val calls = { server.requestLog().filterNot { "/map/" in it }.map { it.replace(Regex("[?]\\S*"), "") } }
        rule.waitUntil(15_000) { calls().size >= 3 }
        assertEquals(listOf("GET /v1/sync/pull 401", "POST /v1/auth/refresh 200", "GET /v1/sync/pull 200"), calls().take(3))
        assertEquals(1, calls().count { "/auth/refresh" in it })

        // The second sync starts once the first one has ended.
        val manualSyncs = { WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork("sync-manual").get() }
        rule.waitUntil(15_000) { manualSyncs().all { it.state.isFinished } }
        server.expireAccessTokens()
        server.revokeRefreshTokens()
        rule.menu("Синхронизировать")
        try {
            rule.waitUntil(15_000) { onSignInScreen() }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("still signed in after ${calls()}, sync ${manualSyncs().map { it.state }}", e)
        }
    }

    @Test fun logOutShowsSignInAndClearsLocalData() {
        val me = server.createUser("leaving@puff.test", "secret123")
        server.createMarker(me, "Солонец", 55.0, 37.0)
        rule.signIn("leaving@puff.test", "secret123")
        rule.waitUntil(15_000) { rule.container.currentUserId() == me }
        val markers = { runBlocking { rule.container.markerRepository.observeMarkerListItems().first() } }
        assertEquals(1, markers().size)

        rule.menu("Выйти")
        rule.waitUntil(10_000) { onSignInScreen() }
        assertNull(rule.container.currentUserId())
        assertTrue(markers().isEmpty())
        assertFalse(rule.container.tokenManager.isLoggedIn)

        // Signing in again with the same account opens the map.
        rule.signIn("leaving@puff.test", "secret123")
        rule.awaitText("Меню")
    }
}
