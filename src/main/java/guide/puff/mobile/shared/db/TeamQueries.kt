package guide.puff.mobile.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

/**
 * Every write below notifies "team" listeners, so live queries on this table re-run.
 */
public class TeamQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Teams in the order the server listed them (the position column), not in rowid order.
   */
  public fun selectAll(): Query<Team> = Query(-1_451_076_422, arrayOf("team"), driver, "Team.sq",
      "selectAll", """
      |SELECT team.id, team.name, team.ownerId, team.memberCount, team.role, team.createdAt, team.isDefault, team.position FROM team
      |ORDER BY position
      """.trimMargin()) { cursor ->
    Team(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Writes every column; an existing id is overwritten in place. sortOrder is stored as position.
   */
  public fun upsertFull(
    id: String,
    name: String,
    ownerId: String,
    memberCount: Long,
    role: String,
    createdAt: String,
    isDefault: Long,
    sortOrder: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_089_520_311, """
        |INSERT INTO team(id, name, ownerId, memberCount, role, createdAt, isDefault, position)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(id) DO UPDATE SET
        |    name = excluded.name,
        |    ownerId = excluded.ownerId,
        |    memberCount = excluded.memberCount,
        |    role = excluded.role,
        |    createdAt = excluded.createdAt,
        |    isDefault = excluded.isDefault,
        |    position = excluded.position
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, ownerId)
          bindLong(3, memberCount)
          bindString(4, role)
          bindString(5, createdAt)
          bindLong(6, isDefault)
          bindLong(7, sortOrder)
        }
    notifyQueries(-1_089_520_311) { emit ->
      emit("team")
    }
    return result
  }

  /**
   * Removes only the team row; its members are deleted through TeamMemberQueries.
   */
  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(1_386_890_504, """DELETE FROM team WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1_386_890_504) { emit ->
      emit("team")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-93_810_261, """DELETE FROM team""", 0)
    notifyQueries(-93_810_261) { emit ->
      emit("team")
    }
    return result
  }
}
