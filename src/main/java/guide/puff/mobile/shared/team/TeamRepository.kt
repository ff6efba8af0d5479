/*
 * Keeps a local database copy of the user's teams and their member rosters in step with a remote
 * team API. Each change calls the API first, then either refetches the whole team list through
 * refresh or deletes the affected rows locally, so if an API call throws, the database is left
 * untouched. Readers of observeTeams see each change once the database emits it. Deleting or
 * leaving a team also clears the active-team selection when it points at that team.
 */
package guide.puff.mobile.shared.team

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList

import guide.puff.mobile.shared.db.PuffDatabase
import guide.puff.mobile.shared.db.Team
import guide.puff.shared.api.team.TeamResponse
import guide.puff.shared.api.team.TeamSummaryResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow

// SQLDelight-backed cache of the user's teams. Writes go through the API first and then
// refresh or update the local database.
class TeamRepository(
    private val database: PuffDatabase,
    private val teamApi: TeamApi,
    private val activeTeamRepository: ActiveTeamRepository,
) {
    /**
     * Re-runs the select-all query whenever the team table changes and maps the rows to a list on
     * the Default dispatcher.
     */
    fun observeTeams(): Flow<List<Team>> = database.teamQueries
        .selectAll()
        .asFlow()
        .mapToList(Dispatchers.Default)

    suspend fun refresh() {
        // This replaces the whole cached list, so teams absent from the server response vanish
        // locally.
        upsertTeams(teamApi.listForUser())
    }

    // Fetches a team's detail, replaces its cached member roster with the fetched members,
    // and returns the detail.
    suspend fun loadDetail(teamId: String): TeamResponse {
        val detail = teamApi.get(teamId)
        // Clearing and reinserting in one transaction keeps observers from seeing a half-rebuilt
        // roster, and members dropped on the server disappear because all of this team's member
        // rows are removed first.
        database.transaction {
            database.teamMemberQueries.deleteByTeamId(teamId)
            detail.members.forEach { member ->
                database.teamMemberQueries.upsertFull(
                    teamId = teamId,
                    userId = member.userId,
                    email = member.email,
                    displayName = member.displayName,
                    role = member.role.name,
                    joinedAt = member.joinedAt,
                )
            }
        }
        return detail
    }

    /**
     * The API's team is returned unchanged; refresh runs afterwards, and if it throws, the error
     * propagates even though the server change already happened.
     */
    suspend fun create(name: String): TeamResponse = teamApi.create(name).also { refresh() }

    suspend fun rename(id: String, name: String): TeamResponse = teamApi.rename(id, name).also { refresh() }

    suspend fun join(inviteCode: String): TeamResponse = teamApi.join(inviteCode).also { refresh() }

    suspend fun setDefault(id: String) {
        teamApi.setDefault(id)
        refresh()
    }

    /**
     * No refresh follows, so the cached team list is left as it was.
     */
    suspend fun regenerateInviteCode(id: String): TeamResponse = teamApi.regenerateInviteCode(id)

    suspend fun removeMember(teamId: String, memberId: String) {
        teamApi.removeMember(teamId, memberId)
        refresh()
    }

    suspend fun delete(id: String) {
        teamApi.delete(id)
        // Removes the team row and its members together without a refetch, so other teams' cached
        // rows stay as they are.
        database.transaction {
            database.teamQueries.deleteById(id)
            database.teamMemberQueries.deleteByTeamId(id)
        }
        clearIfActive(id)
    }

    suspend fun leave(id: String) {
        teamApi.leave(id)
        database.transaction {
            database.teamQueries.deleteById(id)
            database.teamMemberQueries.deleteByTeamId(id)
        }
        clearIfActive(id)
    }

    // Unsets the active team if it is the one that was removed.
    private fun clearIfActive(teamId: String) {
        // Clears only on an exact id match; a different active team stays selected.
        if (activeTeamRepository.getActiveTeamId() == teamId) activeTeamRepository.setActiveTeamId(null)
    }

    // Replaces the cached team list with the server's; list position becomes the sort order.
    private fun upsertTeams(teams: List<TeamSummaryResponse>) {
        database.transaction {
            // With an empty server list, the cache ends empty. For a server list [A, B, C], the
            // rows get sortOrder 0, 1 and 2.
            database.teamQueries.deleteAll()
            teams.forEachIndexed { index, team ->
                database.teamQueries.upsertFull(
                    id = team.id,
                    name = team.name,
                    ownerId = team.ownerId,
                    memberCount = team.memberCount.toLong(),
                    role = team.role.name,
                    createdAt = team.createdAt,
                    isDefault = if (team.isDefault) 1L else 0L,
                    sortOrder = index.toLong(),
                )
            }
        }
    }
}
