/*
 * One activeTeam row: its id and a nullable team id.
 */
package guide.puff.mobile.shared.db

data class ActiveTeam(
  val id: Long,
  val teamId: String?
)
