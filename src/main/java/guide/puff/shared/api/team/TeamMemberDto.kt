package guide.puff.shared.api.team

import guide.puff.shared.model.TeamRole
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One member in a team's detail. Only display_name may be absent; every other key is required.
 */
@Serializable
data class TeamMemberDto(
    @SerialName("user_id") val userId: String,
    val email: String,
    @SerialName("display_name") val displayName: String? = null,
    val role: TeamRole,
    @SerialName("joined_at") val joinedAt: String,
)
