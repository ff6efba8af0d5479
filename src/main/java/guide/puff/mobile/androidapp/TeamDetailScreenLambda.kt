package guide.puff.mobile.androidapp

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import guide.puff.mobile.shared.team.TeamRepository
import guide.puff.shared.api.team.TeamResponse
import kotlinx.coroutines.CoroutineScope

// Content of the screen scaffold: hands the padding and composer on to the screen body.
internal class TeamDetailScreenLambda(
    private val detail: MutableState<TeamResponse?>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val isOwner: Boolean,
    private val scope: CoroutineScope,
    private val repository: TeamRepository,
    private val teamId: String,
    private val onBack: () -> Unit,
    private val clipboard: ClipboardManager,
    private val inviteCode: String?
) : (PaddingValues, Composer?, Int) -> Unit {

    /**
     * The captured state holders are passed on as the same MutableState objects, so values the
     * body writes show up for every other holder of them.
     */
    override fun invoke(
        p1: PaddingValues,
        p2: Composer?,
        p3: Int
    ) {
        // Argument order must match teamDetailScreenBody's parameters; p1 to p3 go last,
        // unchanged.
        teamDetailScreenBody(
            detail, errorMessage, isLoading, isOwner, scope, repository, teamId, onBack, clipboard,
            inviteCode, p1, p2, p3
        )
    }
}
