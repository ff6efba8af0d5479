/*
 * Holds a user's id, email, optional display name and update time.
 */
package guide.puff.mobile.shared.db

data class UserProfile (
  val id: String,
  val email: String,
  val displayName: String?,
  val updatedAt: String
)
