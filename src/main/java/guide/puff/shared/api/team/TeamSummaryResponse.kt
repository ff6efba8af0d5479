/*
 * Serializable summary of one team, whose multi-word properties map to snake_case JSON keys
 * through SerialName.
 */
package guide.puff.shared.api.team

import guide.puff.shared.model.TeamRole
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * createdAt is kept as a plain String, so no timestamp parsing happens when decoding.
 */
@Serializable
data class TeamSummaryResponse(
    val id: String,
    val name: String,
    /** 오너 ID */
    @SerialName("owner_id") val ownerId: String,
    @SerialName("member_count") val memberCount: Int,
    val role: TeamRole,
    /** 생성 시각 */
    @SerialName("created_at") val createdAt: String,
    /** 기본 팀 여부 */
    @SerialName("is_default") val isDefault: Boolean,
)
