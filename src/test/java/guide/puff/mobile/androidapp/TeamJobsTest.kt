/*
 * Walks the team screens through MainActivity against the test backend. It covers listing,
 * creating and joining teams, the owner's actions on one team, a member's narrower view and
 * leaving, and switching the active team. Each test sets up users, teams and markers on the server
 * before signInAndSync, then checks results both on screen and by reading the server back. The
 * tests expect team names in the list in capitals, while the toolbar switch may show the same name
 * as created. That is why some lookups use capitals and openTeam takes the last match.
 */
package guide.puff.mobile.androidapp

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeamJobsTest : AppJobTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun teamListIsRefreshedAndTeamsAreCreatedAndJoinedByCode() {
        val me = server.createUser("list@puff.test")
        val host = server.createUser("host@puff.test")
        server.createTeam(me, "Своя")
        val theirs = server.createTeam(host, "Соседи")
        server.addTeamMember(theirs, server.createUser("third@puff.test"))
        rule.signInAndSync("list@puff.test")
        // This team is created after the first sync, so seeing it proves the list is fetched again
        // when the screen opens.
        server.createTeam(me, "Поздняя")
        rule.menu("Команды")
        rule.awaitText("ПОЗДНЯЯ")
        assertEquals(2, count("Своя")) // its row and the team switch (the active, default team)
        // This user owns Своя and Поздняя, each with one member, so both counts are 2. Соседи is
        // not joined yet.
        assertEquals(2, count("Владелец"))
        assertEquals(1, count("По умолчанию"))
        assertEquals(2, count("Участников: 1"))

        // The request log is cleared, so the check below sees only requests from the empty create
        // attempt.
        server.clearRequestLog()
        rule.onNodeWithContentDescription("Создать команду").performClick()
        // Confirming with an empty name must send no POST to /v1/teams.
        rule.onNodeWithText("Создать", ignoreCase = true).performClick()
        assertFalse(server.requestLog().any { it.startsWith("POST /v1/teams") })
        rule.onNode(hasSetTextAction()).performTextInput("Лесники")
        rule.onNodeWithText("Создать", ignoreCase = true).performClick()
        rule.awaitText("ЛЕСНИКИ")
        assertEquals(me, server.teams().single { it.name == "Лесники" }.ownerId)

        // An unknown code gives the error text. The real invite code then joins Соседи, whose
        // members become host, third and this user: three in all.
        join("НЕТКОДА1")
        rule.awaitText("Не удалось присоединиться — проверьте код")
        join(server.team(theirs)!!.inviteCode)
        rule.awaitText("СОСЕДИ")
        rule.awaitText("Участников: 3")
        // Соседи is the only team where this user is a plain member.
        assertEquals(1, count("Участник"))
    }

    @Test fun ownerCopiesRegeneratesRenamesRemovesAMemberAndDeletesTheTeam() {
        val me = server.createUser("owner@puff.test")
        val mate = server.createUser("mate@puff.test", displayName = "Напарник")
        val team = server.createTeam(me, "Артель")
        server.addTeamMember(team, mate)
        server.createTeam(me, "Запасная")
        val code = server.team(team)!!.inviteCode
        rule.signInAndSync("owner@puff.test")
        rule.menu("Команды")
        rule.awaitText("АРТЕЛЬ")
        openTeam("АРТЕЛЬ")
        rule.awaitText(code)
        // The copy button puts the invite code on the system clipboard as the first item of the
        // primary clip.
        rule.onNodeWithContentDescription("Скопировать код").performClick()
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)
        assertEquals(code, clipboard!!.primaryClip!!.getItemAt(0).text.toString())

        // The first regeneration answers 500, so an error is shown. The retry must change the code
        // on the server, and the new code must then appear on screen.
        server.failNext("POST", "/teams/$team/invite-code/regenerate", 500)
        rule.onNodeWithContentDescription("Перевыпустить код").performClick()
        rule.awaitText("Не удалось перевыпустить код")
        rule.onNodeWithContentDescription("Перевыпустить код").performClick()
        rule.waitUntil(10_000) { server.team(team)!!.inviteCode != code }
        rule.awaitText(server.team(team)!!.inviteCode)

        rule.onNodeWithContentDescription("Переименовать").performClick()
        rule.onNode(hasSetTextAction() and hasText("Артель")).performTextReplacement("Артель-2")
        rule.onNodeWithText("Сохранить", ignoreCase = true).performClick()
        rule.waitUntil(10_000) { server.team(team)!!.name == "Артель-2" }
        rule.awaitText("Артель-2")

        // Exactly one remove button is shown, on the mate's row.
        assertEquals(1, count("Исключить"))
        rule.onNodeWithText("Исключить", ignoreCase = true).performClick()
        rule.waitUntil(10_000) { server.team(team)!!.members.size == 1 }
        rule.waitUntil(10_000) { count("Напарник") == 0 }

        // Deleting leaves the detail screen. The team must be gone on the server, while the other
        // owned team stays listed.
        rule.onNodeWithText("Удалить команду", ignoreCase = true).performClick()
        rule.waitUntil(10_000) { count("Удалить команду") == 0 }
        assertNull(server.team(team))
        rule.awaitText("ЗАПАСНАЯ")
        assertEquals(0, count("АРТЕЛЬ-2"))
    }

    @Test fun aMemberSeesNoOwnerActionsAndLeavesTheActiveTeam() {
        val host = server.createUser("boss@puff.test")
        val me = server.createUser("member@puff.test")
        val team = server.createTeam(host, "Бригада")
        server.addTeamMember(team, me)
        rule.signInAndSync("member@puff.test")
        rule.awaitText("БРИГАДА")
        rule.menu("Команды")
        rule.awaitText("БРИГАДА")
        openTeam("БРИГАДА")
        rule.awaitText("Покинуть команду")
        // Owner-only icons must not exist for a member, and neither must the remove or delete
        // buttons.
        for (ownerOnly in listOf("Переименовать", "Перевыпустить код")) {
            rule.onNodeWithContentDescription(ownerOnly).assertDoesNotExist()
        }
        assertEquals(0, count("Исключить") + count("Удалить команду"))

        // Leaving answers 500 once and is then repeated. Afterwards the list is empty and only the
        // host remains a member on the server.
        server.failNext("POST", "/teams/$team/leave", 500)
        rule.onNodeWithText("Покинуть команду", ignoreCase = true).performClick()
        rule.awaitText("Не удалось покинуть команду")
        rule.onNodeWithText("Покинуть команду", ignoreCase = true).performClick()
        rule.awaitText("Пока нет команд")
        assertEquals(listOf(host), server.team(team)!!.members.map { it.userId })
        rule.onNodeWithContentDescription("Назад").performClick()
        // Back on the main screen, the switch shows no team and the repository holds no active
        // team id.
        rule.awaitText("Без команды")
        assertNull(rule.container.activeTeamRepository.getActiveTeamId())
    }

    @Test fun switchingTheActiveTeamChangesItsMarkersAndStampsNewTeamMarkers() {
        val me = server.createUser("switch@puff.test")
        val host = server.createUser("lead@puff.test")
        val north = server.createTeam(host, "Северная")
        val south = server.createTeam(host, "Южная")
        server.addTeamMember(north, me)
        server.addTeamMember(south, me)
        server.createMarker(host, "Северный солонец", 56.0, 37.0, visibility = "team", teamId = north)
        server.createMarker(host, "Южная вышка", 55.0, 38.0, visibility = "team", teamId = south)
        rule.signInAndSync("switch@puff.test")
        // Only the active team's markers show. Северная is active after sign-in, so Южная's marker
        // is absent.
        rule.awaitText("Северный солонец")
        rule.onNodeWithText("Южная вышка").assertDoesNotExist()

        // Opens the switch by its capitalised label and picks Южная. The markers change only after
        // "sync-now" runs.
        rule.onNodeWithText("СЕВЕРНАЯ").performClick()
        rule.onNodeWithText("Южная").performClick()
        rule.runScheduled("sync-now")
        rule.awaitText("Южная вышка", 20_000)
        rule.waitUntil(10_000) { count("Северный солонец") == 0 }

        // A tap at zoom 12 offers to add a point at that spot.
        rule.tapMap(55.5, 37.5, zoom = 12.0)
        rule.onNodeWithText("Добавить", ignoreCase = true).performClick()
        rule.awaitText("Новая точка")
        rule.onNodeWithTag("marker_title").performTextInput("Общий лабаз")
        // Chooses team visibility for the active team, so the synced marker must carry visibility
        // "team" and the south team's id.
        rule.onNodeWithText("Команда «Южная»", ignoreCase = true).performScrollTo().performClick()
        rule.onNodeWithText("Сохранить", ignoreCase = true).performClick()
        rule.awaitText("Общий лабаз")
        rule.menu("Синхронизировать")
        rule.waitUntil(20_000) { server.markers().any { it.title == "Общий лабаз" } }
        val m = server.markers().single { it.title == "Общий лабаз" }
        assertEquals(listOf("team", south), listOf(m.visibility, m.teamId))
    }

    // ---- helpers ----

    private fun count(text: String) = rule.onAllNodesWithText(text, ignoreCase = true).fetchSemanticsNodes().size

    /** The list's row of the team (the toolbar's team switch may show the same name). */
    private fun openTeam(name: String) = rule.onAllNodesWithText(name).onLast().performClick()

    /**
     * Opens the join dialog, types the code and confirms. Callers wait for the outcome themselves.
     */
    private fun join(code: String) {
        rule.onNodeWithContentDescription("Присоединиться по коду").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(code)
        rule.onNodeWithText("Присоединиться", ignoreCase = true).performClick()
    }
}
