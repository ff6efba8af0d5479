/*
 * Reads and writes a one-row activeTeam table, keyed by the fixed id 1. Reads are SQLDelight Query
 * objects listening on activeTeam. Each write calls notifyQueries for that table after it runs, so
 * those queries run again.
 */
package guide.puff.mobile.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

class ActiveTeamQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields no rows when row 1 is missing, and one row with a null teamId when a null was stored.
   */
  public fun <T : Any> selectActiveTeamId(mapper: (teamId: String?) -> T): Query<T> = Query(-690917901,
      arrayOf("activeTeam"), driver, "ActiveTeam.sq", "selectActiveTeamId", "SELECT teamId FROM activeTeam WHERE id = 1") { cursor ->
      mapper(
          cursor.getString(0)
      )
  }

  public fun selectActiveTeamId(): Query<SelectActiveTeamId> = selectActiveTeamId { teamId ->
    SelectActiveTeamId(
      teamId
    )
  }

  /**
   * EXISTS always returns exactly one 0 or 1 value, so the non-null assertion holds.
   */
  public fun isInitialized(): Query<Boolean> = Query(-1433651247, arrayOf("activeTeam"), driver,
      "ActiveTeam.sq", "isInitialized", "SELECT EXISTS(SELECT 1 FROM activeTeam WHERE id = 1)"
      ) { cursor ->
      cursor.getBoolean(0)!!
  }

  /**
   * The first call inserts row 1 and later calls overwrite its teamId. Passing null keeps the row,
   * so isInitialized stays true.
   */
  public fun upsertActiveTeamId(teamId: String?): QueryResult<Long> {
    val result = driver.execute(1044225446, """
        |INSERT INTO activeTeam(id, teamId) VALUES (1, ?)
        |ON CONFLICT(id) DO UPDATE SET teamId = excluded.teamId
        """.trimMargin(), 1) {
          bindString(0, teamId)
        }
    notifyQueries(1044225446) { emit ->
      emit("activeTeam")
    }
    return result
  }

  /**
   * Afterwards isInitialized returns false and selectActiveTeamId returns no rows.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(929916925, """DELETE FROM activeTeam""", 0)
    notifyQueries(929916925) { emit ->
      emit("activeTeam")
    }
    return result
  }
}
