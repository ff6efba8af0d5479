/*
 * Removes one member as a plain () -> Unit that launches its own coroutine in the supplied scope,
 * then refreshes the team through reload with the same detail, errorMessage and isLoading states.
 */
package guide.puff.mobile.androidapp

import androidx.compose.runtime.MutableState
import guide.puff.mobile.shared.team.TeamRepository
import guide.puff.shared.api.team.TeamMemberDto
import guide.puff.shared.api.team.TeamResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveMemberAction(
    private val scope: CoroutineScope,
    private val repository: TeamRepository,
    private val teamId: String,
    private val member: TeamMemberDto,
    private val detail: MutableState<TeamResponse?>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // invoke returns at once; removal and reload finish later in scope, so failures show up
        // only through errorMessage.
        scope.launch {
            try {
                repository.removeMember(teamId, member.userId)
                // Runs only if removeMember succeeded, so detail is refreshed only after the
                // member is actually gone.
                reload(repository, teamId, detail, errorMessage, isLoading)
            } catch (e: Exception) {
                errorMessage.value = describeError(e, "Не удалось исключить участника")
            }
        }
    }
}
