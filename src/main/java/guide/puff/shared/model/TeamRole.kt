/*
 * Team membership role, serialized as the lowercase names owner and member.
 */
package guide.puff.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TeamRole {
    @SerialName("owner")
    OWNER,

    @SerialName("member")
    MEMBER,
}
