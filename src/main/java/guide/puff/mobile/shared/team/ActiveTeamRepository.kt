/*
 * Reads and writes the active team id through the database's activeTeamQueries, either once or as
 * a Flow that re-queries when the data changes. The initializer picks a starting team only while
 * the isInitialized query reports false.
 */
package guide.puff.mobile.shared.team

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull

import guide.puff.mobile.shared.db.PuffDatabase
import guide.puff.shared.api.team.TeamSummaryResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ActiveTeamRepository(
    private val database: PuffDatabase,
) {
    /**
     * The query runs on Dispatchers.Default, and a missing row or null teamId both emit null.
     */
    fun observeActiveTeamId(): Flow<String?> = database.activeTeamQueries
        .selectActiveTeamId()
        .asFlow()
        .mapToOneOrNull(Dispatchers.Default)
        .map { it?.teamId }

    fun getActiveTeamId(): String? = database.activeTeamQueries
        .selectActiveTeamId()
        .executeAsOneOrNull()
        ?.teamId

    fun setActiveTeamId(teamId: String?) {
        database.activeTeamQueries.upsertActiveTeamId(teamId)
    }

    fun initializeFromDefaultIfUnset(teams: List<TeamSummaryResponse>) {
        val initialized = database.activeTeamQueries.isInitialized().executeAsOne()
        if (initialized) {
            return
        }
        // Prefer the team marked as default, otherwise fall back to the first one.
        val defaultTeam = teams.firstOrNull { it.isDefault } ?: teams.firstOrNull()
        // An empty teams list leaves defaultTeam null, so null is passed to the upsert.
        setActiveTeamId(defaultTeam?.id)
    }
}
