/*
 * Replaces detail with the TeamResponse returned after regenerating the invite code; on any
 * Exception detail keeps its old value and errorMessage gets a describeError message.
 */
package guide.puff.mobile.androidapp

import androidx.compose.runtime.MutableState
import guide.puff.mobile.shared.team.TeamRepository
import guide.puff.shared.api.team.TeamResponse
import kotlinx.coroutines.CoroutineScope

internal class RegenerateInviteCodeTask(
    private val repository: TeamRepository,
    private val teamId: String,
    private val detail: MutableState<TeamResponse?>,
    private val errorMessage: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            detail.value = repository.regenerateInviteCode(teamId)
            // Cleared only after success, so an earlier error disappears once the new code
            // arrives.
            errorMessage.value = null
        } catch (e: Exception) {
            errorMessage.value = describeError(e, "Не удалось перевыпустить код")
        }
    }
}
