/*
 * Reads and writes a single syncCursor row fixed at id 1, holding the last server sequence and an
 * optional last-synced time. Both selects watch the syncCursor table, and each write calls
 * notifyQueries for it so those selects re-run. upsertCursor creates the row, and
 * updateLastSyncedAt changes nothing until then.
 */
package guide.puff.mobile.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class SyncCursorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Before the first upsertCursor call, no row has id 1, so this returns no rows.
   */
  public fun selectCursor(): Query<Long> = Query(1_548_894_553, arrayOf("syncCursor"), driver,
      "SyncCursor.sq", "selectCursor", """SELECT lastServerSeq FROM syncCursor WHERE id = 1""",
      { cursor ->
    cursor.getLong(0)!!
  })

  public fun <T : Any> selectLastSyncedAt(mapper: (lastSyncedAt: String?) -> T): Query<T> =
      Query(853_089_990, arrayOf("syncCursor"), driver, "SyncCursor.sq", "selectLastSyncedAt",
      """SELECT lastSyncedAt FROM syncCursor WHERE id = 1""", { cursor ->
    mapper(
      cursor.getString(0)
    )
  })

  public fun selectLastSyncedAt(): Query<SelectLastSyncedAt> = selectLastSyncedAt { lastSyncedAt
      ->
    SelectLastSyncedAt(
      lastSyncedAt
    )
  }

  /**
   * ON CONFLICT keeps one row: the first call inserts id 1, and later calls overwrite only
   * lastServerSeq, leaving lastSyncedAt as it was.
   */
  public fun upsertCursor(lastServerSeq: Long): QueryResult<Long> = driver.execute(-1_782_779_060,
      """
  |INSERT INTO syncCursor(id, lastServerSeq) VALUES (1, ?)
  |ON CONFLICT(id) DO UPDATE SET lastServerSeq = excluded.lastServerSeq
  """.trimMargin(), 1) {
    bindLong(0, lastServerSeq)
  }.also {
    notifyQueries(-1_782_779_060) { emit ->
      emit("syncCursor")
    }
  }

  public fun updateLastSyncedAt(lastSyncedAt: String?): QueryResult<Long> = driver.execute(
      -983_967_981, """UPDATE syncCursor SET lastSyncedAt = ? WHERE id = 1""", 1) {
        bindString(0, lastSyncedAt)
      }.also {
        notifyQueries(-983_967_981) { emit ->
          emit("syncCursor")
        }
      }

  /**
   * Removes the row, so selectCursor returns nothing until the next upsert.
   */
  public fun deleteAll(): QueryResult<Long> = driver.execute(-1_301_610_641, """DELETE FROM syncCursor""",
      0).also {
        notifyQueries(-1_301_610_641) { emit ->
          emit("syncCursor")
        }
      }
}
