/*
 * Holds one team as stored, with isDefault and position kept as Long.
 */
package guide.puff.mobile.shared.db

data class Team (
  val id: String,
  val name: String,
  val ownerId: String,
  val memberCount: Long,
  val role: String,
  val createdAt: String,
  val isDefault: Long,
  val position: Long
)
