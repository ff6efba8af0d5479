package guide.puff.mobile.androidapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class J10DebugTest : AppJobTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun dbg() {
        val me = server.createUser("dbg@puff.test")
        server.createTeam(me, "Своя")
        rule.signIn("dbg@puff.test", "password123")
        rule.awaitText("Синхронизировано:", 20_000)
        rule.onNodeWithContentDescription("Меню").performClick()
        rule.onNodeWithText("Команды").performClick()
        rule.awaitText("Участников: 1")
        println("J10DBG step1")
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("Создать команду").performClick()
        for (i in 1..5) {
            rule.mainClock.advanceTimeBy(500)
            val roots = rule.onAllNodes(isRoot()).fetchSemanticsNodes().size
            println("J10DBG roots=$roots")
        }
        for (i in 0 until rule.onAllNodes(isRoot()).fetchSemanticsNodes().size) println("J10DBG " + rule.onAllNodes(isRoot())[i].printToString())
        rule.mainClock.autoAdvance = true
        try { rule.waitForIdle(); println("J10DBG idle ok") } catch (e: Throwable) { println("J10DBG not idle $e") }
    }
}
