/*
 * Leaves the team through the repository, then calls onBack; any Exception instead becomes a
 * describeError message in errorMessage.
 */
package guide.puff.mobile.androidapp

import androidx.compose.runtime.MutableState
import guide.puff.mobile.shared.team.TeamRepository
import kotlinx.coroutines.CoroutineScope

internal class LeaveTeamTask(
    private val repository: TeamRepository,
    private val teamId: String,
    private val onBack: () -> Unit,
    private val errorMessage: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            repository.leave(teamId)
            // Reached only when leave returns normally, so a failure keeps the user on this
            // screen.
            onBack()
        } catch (e: Exception) {
            errorMessage.value = describeError(e, "Не удалось покинуть команду")
        }
    }
}
