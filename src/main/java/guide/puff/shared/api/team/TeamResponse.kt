package guide.puff.shared.api.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A team's detail: its name, owner, current invite code and full member list. Every key is
 * required; members may be an empty list.
 */
@Serializable
data class TeamResponse(
    val name: String,
    @SerialName("owner_id") val ownerId: String,
    @SerialName("invite_code") val inviteCode: String,
    val members: List<TeamMemberDto>,
)
