/*
 * Links a user to a team, with email, role and join time.
 */
package guide.puff.mobile.shared.db

data class TeamMember (
  val teamId: String,
  val userId: String,
  val email: String,
  val displayName: String?,
  val role: String,
  val joinedAt: String
)
