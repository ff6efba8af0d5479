/*
 * Checks ActiveTeamRepository in two ways. initializeFromDefaultIfUnset makes a choice only once
 * and never replaces an earlier one. Deleting or leaving a team clears the active team only when
 * it is that team. The first test builds a fresh in-memory database for each case. The second uses
 * the app's container, logged in against the AppJobTest server, so the team repository and
 * active-team repository share one state.
 */
package guide.puff.mobile.shared.team

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import guide.puff.mobile.androidapp.AppJobTest
import guide.puff.mobile.androidapp.PuffApplication
import guide.puff.mobile.shared.db.PuffDatabase
import guide.puff.shared.api.team.TeamSummaryResponse
import guide.puff.shared.model.TeamRole
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeamRulesTest : AppJobTest() {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each call builds a separate in-memory database, so the cases share no active team.
     */
    private fun freshRepository() = ActiveTeamRepository(PuffDatabase(AndroidSqliteDriver(PuffDatabase.Schema, context, null)))

    private fun team(id: String, isDefault: Boolean = false) =
        TeamSummaryResponse(id, id, "owner", 1, TeamRole.MEMBER, "2024-01-01T00:00:00Z", isDefault)

    @Test fun initializeFromDefaultIfUnsetPrefersTheDefaultThenTheFirstAndActsOnlyOnce() {
        freshRepository().run {
            // A default team wins over list order.
            initializeFromDefaultIfUnset(listOf(team("a"), team("b", isDefault = true)))
            assertEquals("b", getActiveTeamId())
        }
        freshRepository().run {
            // Without a default, the first team is chosen.
            initializeFromDefaultIfUnset(listOf(team("a"), team("c")))
            assertEquals("a", getActiveTeamId())
            // Once a team is set, a later call changes nothing, even with a default.
            initializeFromDefaultIfUnset(listOf(team("b", isDefault = true)))
            assertEquals("a", getActiveTeamId())
        }
        freshRepository().run {
            // An empty list still uses up the single initialization: the later default is ignored
            // and no team is set.
            initializeFromDefaultIfUnset(emptyList())
            initializeFromDefaultIfUnset(listOf(team("b", isDefault = true)))
            assertNull(getActiveTeamId())
        }
        freshRepository().run {
            setActiveTeamId("chosen")
            // An explicit choice is kept over a default.
            initializeFromDefaultIfUnset(listOf(team("b", isDefault = true)))
            assertEquals("chosen", getActiveTeamId())
        }
    }

    @Test fun theActiveTeamIsClearedOnlyWhenThatTeamIsDeletedOrLeft() {
        val me = server.createUser("rules@puff.test")
        val host = server.createUser("rules-host@puff.test")
        val owned = server.createTeam(me, "Своя")
        val spare = server.createTeam(me, "Запасная")
        val joined = server.createTeam(host, "Чужая")
        server.addTeamMember(joined, me)
        val container = ApplicationProvider.getApplicationContext<PuffApplication>().container
        val teams = container.teamRepository
        val active = container.activeTeamRepository
        runBlocking {
            container.tokenManager.login("rules@puff.test", "password123")
            teams.refresh()

            active.setActiveTeamId(owned)
            // Deleting a team other than the active one leaves the active team set.
            teams.delete(spare)
            assertEquals(owned, active.getActiveTeamId())
            teams.delete(owned)
            assertNull(active.getActiveTeamId())

            active.setActiveTeamId(joined)
            // Leaving the active joined team clears it, just as deleting it would.
            teams.leave(joined)
            assertNull(active.getActiveTeamId())
        }
        // On the server the user ends up in no team: both owned teams were deleted and the joined
        // one was left.
        assertEquals(emptyList<String>(), server.teams().filter { t -> t.members.any { it.userId == me } }.map { it.name })
    }
}
