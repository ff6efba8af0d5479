/*
 * Wraps the nullable lastSyncedAt value that selectLastSyncedAt() reads from syncCursor.
 */
package guide.puff.mobile.shared.db

data class SelectLastSyncedAt (
  val lastSyncedAt: String?
)
