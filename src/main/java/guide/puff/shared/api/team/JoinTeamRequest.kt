/*
 * Serializable request body for joining a team; inviteCode is read and written under the JSON key
 * invite_code.
 */
package guide.puff.shared.api.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JoinTeamRequest(@SerialName("invite_code") val inviteCode: String)
