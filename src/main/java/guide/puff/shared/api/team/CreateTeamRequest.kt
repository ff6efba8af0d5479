/*
 * Serializable request body carrying a single name field, the name for a new team.
 */
package guide.puff.shared.api.team

import kotlinx.serialization.Serializable

@Serializable
data class CreateTeamRequest(val name: String)
