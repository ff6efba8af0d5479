package guide.puff.mobile.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Every write below notifies "teamMember" listeners, so live queries on this table re-run.
 */
public class TeamMemberQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * A user can be a member of several teams; this returns one of those rows (the first by team
   * id), so executeAsOneOrNull never sees more than one.
   */
  public fun selectAnyByUserId(userId: String): Query<TeamMember> = SelectAnyByUserIdQuery(userId) { cursor ->
    TeamMember(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!
    )
  }

  /**
   * Writes every column; an existing (teamId, userId) row is overwritten in place.
   */
  public fun upsertFull(
    teamId: String,
    userId: String,
    email: String,
    displayName: String?,
    role: String,
    joinedAt: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_655_170_243, """
        |INSERT INTO teamMember(teamId, userId, email, displayName, role, joinedAt)
        |VALUES (?, ?, ?, ?, ?, ?)
        |ON CONFLICT(teamId, userId) DO UPDATE SET
        |    email = excluded.email,
        |    displayName = excluded.displayName,
        |    role = excluded.role,
        |    joinedAt = excluded.joinedAt
        """.trimMargin(), 6) {
          bindString(0, teamId)
          bindString(1, userId)
          bindString(2, email)
          bindString(3, displayName)
          bindString(4, role)
          bindString(5, joinedAt)
        }
    notifyQueries(1_655_170_243) { emit ->
      emit("teamMember")
    }
    return result
  }

  public fun deleteByTeamId(teamId: String): QueryResult<Long> {
    val result = driver.execute(487_980_095, """DELETE FROM teamMember WHERE teamId = ?""", 1) {
          bindString(0, teamId)
        }
    notifyQueries(487_980_095) { emit ->
      emit("teamMember")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(1_103_106_801, """DELETE FROM teamMember""", 0)
    notifyQueries(1_103_106_801) { emit ->
      emit("teamMember")
    }
    return result
  }

  /**
   * Keeps userId so every re-execution after a notification binds the same user.
   */
  private inner class SelectAnyByUserIdQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("teamMember", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("teamMember", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(220_203_240, """
        |SELECT teamMember.teamId, teamMember.userId, teamMember.email, teamMember.displayName, teamMember.role, teamMember.joinedAt FROM teamMember
        |WHERE userId = ?
        |ORDER BY teamId
        |LIMIT 1
        """.trimMargin(), mapper, 1) {
      bindString(0, userId)
    }

    override fun toString(): String = "TeamMember.sq:selectAnyByUserId"
  }
}
