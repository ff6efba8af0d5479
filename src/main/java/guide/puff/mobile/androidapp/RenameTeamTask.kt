/*
 * Renames the team to the trimmed value passed in and stores the returned TeamResponse in detail;
 * on any Exception detail is kept and errorMessage gets a describeError message.
 */
package guide.puff.mobile.androidapp

import androidx.compose.runtime.MutableState
import guide.puff.mobile.shared.team.TeamRepository
import guide.puff.shared.api.team.TeamResponse
import kotlinx.coroutines.CoroutineScope

internal class RenameTeamTask(
    private val repository: TeamRepository,
    private val teamId: String,
    private val trimmed: String,
    private val detail: MutableState<TeamResponse?>,
    private val errorMessage: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            detail.value = repository.rename(teamId, trimmed)
            // Cleared after a successful rename so a stale error from an earlier attempt is not
            // shown.
            errorMessage.value = null
        } catch (e: Exception) {
            errorMessage.value = describeError(e, "Не удалось переименовать команду")
        }
    }
}
