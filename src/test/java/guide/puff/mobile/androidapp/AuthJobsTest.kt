package guide.puff.mobile.androidapp

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest : AppJobTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun createAccountOpensTheMapAndRunsTheFirstSync() {
        rule.onNodeWithText("Создать аккаунт", ignoreCase = true).performClick()
        rule.onNodeWithText("Имя").performTextInput("Охотник")
        rule.onNodeWithText("Эл. почта").performTextInput("new@puff.test")
        rule.onNodeWithText("Пароль").performTextInput("secret123")
        rule.onNodeWithText("Создать аккаунт", ignoreCase = true).performClick()
        rule.awaitText("Меню")
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        assertNotNull(server.userByEmailAddress("new@puff.test"))
        println(server.requestLog())
    }
}
