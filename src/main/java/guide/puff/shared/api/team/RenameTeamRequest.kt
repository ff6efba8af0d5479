/*
 * Serializable request body carrying a single name field, the team's replacement name.
 */
package guide.puff.shared.api.team

import kotlinx.serialization.Serializable

@Serializable
data class RenameTeamRequest(val name: String)
