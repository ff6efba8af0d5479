/*
 * Drives the profile screen end to end through MainActivity. One test renames the signed-in user
 * and waits until the server holds the trimmed name. The other changes the password, first with a
 * wrong old password and then with the right one, and then shows that sign-in refuses the old
 * password and accepts the new one. Both tests wait for the "Синхронизировано:" status before
 * opening the menu.
 */
package guide.puff.mobile.androidapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest : AppJobTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Several nodes read "Сохранить". The last one is taken and scrolled into view before the
     * click.
     */
    private fun savePassword() = rule.onAllNodesWithText("Сохранить", ignoreCase = true).onLast().performScrollTo().performClick()

    /**
     * Editable fields are indexed in semantics order, so an index depends on what the screen
     * currently shows.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    @Test fun profileShowsTheAccountAndSavesANewDisplayName() {
        val me = server.createUser("profile@puff.test", "secret123", "Старое имя")
        rule.signIn("profile@puff.test", "secret123")
        rule.awaitText("Синхронизировано:", 20_000)
        rule.menu("Профиль")
        rule.awaitText("profile@puff.test")
        // The replacement has surrounding spaces, so the wait below only succeeds if the saved
        // name is trimmed.
        rule.onNode(hasSetTextAction() and hasText("Старое имя")).performTextReplacement("  Новое имя ")
        rule.onNodeWithText("Сохранить", ignoreCase = true).performClick()
        rule.waitUntil(10_000) { server.user(me)!!.displayName == "Новое имя" }
    }

    @Test fun passwordChangeNeedsTheRightOldPasswordAndTheNextSignInTheNewOne() {
        server.createUser("secret@puff.test", "old-secret1")
        rule.signIn("secret@puff.test", "old-secret1")
        rule.awaitText("Синхронизировано:", 20_000)
        rule.menu("Профиль")
        rule.onNodeWithText("Изменить", ignoreCase = true).performClick()
        // The password form's fields are taken to be the last three editable nodes, counted after
        // the form opens: old, new, repeat.
        val fieldCount = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size
        // The wrong old password is entered, with a valid new password typed twice, so the only
        // error the form can report is the old-password check.
        field(fieldCount - 3).performTextReplacement("wrong-old1")
        field(fieldCount - 2).performTextReplacement("new-secret1")
        field(fieldCount - 1).performTextReplacement("new-secret1")
        savePassword()
        rule.awaitText("Неверный текущий пароль")

        // Only the old-password field is corrected. The new and repeated fields keep their values
        // from the failed attempt.
        field(fieldCount - 3).performTextReplacement("old-secret1")
        savePassword()
        rule.awaitText("Пароль изменён")
        rule.onNodeWithContentDescription("Назад").performClick()

        rule.menu("Выйти")
        rule.awaitText("Войти")
        // After sign-out, the old password must be refused.
        rule.signIn("secret@puff.test", "old-secret1")
        rule.awaitText("Неверный email или пароль")
        // field(1) is the second editable field on the sign-in screen, here the password. The
        // email typed by signIn is reused.
        field(1).performTextReplacement("new-secret1")
        rule.onNodeWithText("Войти", ignoreCase = true).performClick()
        rule.awaitText("Меню")
        // Reaching the menu is not enough: the earlier error text must also be gone.
        assertEquals(0, rule.onAllNodesWithText("Неверный email или пароль").fetchSemanticsNodes().size)
    }
}
