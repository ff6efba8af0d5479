package guide.puff.mobile.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

/**
 * Every write below notifies "userProfile" listeners, so live queries on this table re-run.
 */
public class UserProfileQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The signed-in user's profile: the table holds at most that one row (it is cleared on logout),
   * and LIMIT 1 keeps executeAsOneOrNull safe. No row until the first bootstrap.
   */
  public fun selectCurrent(): Query<UserProfile> = Query(-623_640_207, arrayOf("userProfile"),
      driver, "UserProfile.sq", "selectCurrent", """
      |SELECT userProfile.id, userProfile.email, userProfile.displayName, userProfile.updatedAt FROM userProfile
      |LIMIT 1
      """.trimMargin()) { cursor ->
    UserProfile(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!
    )
  }

  /**
   * Writes every column; an existing id is overwritten in place.
   */
  public fun upsertFull(
    id: String,
    email: String,
    displayName: String?,
    updatedAt: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_056_683_082, """
        |INSERT INTO userProfile(id, email, displayName, updatedAt)
        |VALUES (?, ?, ?, ?)
        |ON CONFLICT(id) DO UPDATE SET
        |    email = excluded.email,
        |    displayName = excluded.displayName,
        |    updatedAt = excluded.updatedAt
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, email)
          bindString(2, displayName)
          bindString(3, updatedAt)
        }
    notifyQueries(1_056_683_082) { emit ->
      emit("userProfile")
    }
    return result
  }

  /**
   * Changes nothing when no row has this id. A null displayName clears the stored name.
   */
  public fun updateDisplayName(
    displayName: String?,
    updatedAt: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(120_711_288,
        """UPDATE userProfile SET displayName = ?, updatedAt = ? WHERE id = ?""", 3) {
          bindString(0, displayName)
          bindString(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(120_711_288) { emit ->
      emit("userProfile")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-578_767_222, """DELETE FROM userProfile""", 0)
    notifyQueries(-578_767_222) { emit ->
      emit("userProfile")
    }
    return result
  }
}
