/*
 * Mirrors a syncCursor row: its id, last server sequence, and nullable sync time.
 */
package guide.puff.mobile.shared.db

data class SyncCursor (
  val id: Long,
  val lastServerSeq: Long,
  val lastSyncedAt: String?
)
