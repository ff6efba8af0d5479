/*
 * Renders one team member row in a lazy list. The screen's state holders are captured when the
 * object is built, so each per-index call only needs the index. Each row gets a remembered removal
 * action tied to the shared detail, error and loading states. A divider follows every row except
 * the last member.
 */
package guide.puff.mobile.androidapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import guide.puff.mobile.shared.team.TeamRepository
import guide.puff.shared.api.team.TeamMemberDto
import guide.puff.shared.api.team.TeamResponse
import kotlinx.coroutines.CoroutineScope

class TeamDetailItemContent(
   private val items: List<TeamMemberDto>,
   private val isOwner: Boolean,
   private val currentUserId: String?,
   private val scope: CoroutineScope,
   private val teamRepository: TeamRepository,
   private val teamId: String,
   private val team: TeamResponse,
   private val detail: MutableState<TeamResponse?>,
   private val errorMessage: MutableState<String?>,
   private val isLoading: MutableState<Boolean>
) {
   // One member row, followed by a divider unless it is the last member.
   @Composable
   operator fun invoke(item: LazyItemScope, index: Int) {
      val member = items[index]
      // The owner can act on every member except themselves.
      val canManage: Boolean = isOwner && member.userId != currentUserId
      // The action is rebuilt only when scope, repository, teamId or member changes; the three
      // MutableState holders are passed through but are not keys.
      val memberAction = remember(scope, teamRepository, teamId, member) {
         RemoveMemberAction(
            scope,
            teamRepository,
            teamId,
            member,
            detail,
            errorMessage,
            isLoading
         )
      }
      MemberRow(member, canManage, memberAction)
      // Uses equals to compare against the last entry of team.members rather than items.
      if (member != team.members.last()) {
         HorizontalDivider(color = PuffColors.borderSubtle)
      }
   }
}
