/*
 * Stores and reads the harvest and observation entries of map markers, one row per resource keyed
 * by id and grouped by markerId. selectByMarkerId returns a live Query bound to one marker; its
 * listeners sit on the mapMarkerResource table name. upsertFull and the three deletes each run one
 * statement and then emit that table name through notifyQueries, so every open selectByMarkerId
 * re-runs after any write here. Each write returns the driver's count of affected rows.
 */
package guide.puff.mobile.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class MapMarkerResourceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * A marker's resources in the order they were first stored (rowid), the same order whose first
   * row the marker lists show as fallbackSpecies.
   */
  public fun selectByMarkerId(markerId: String): Query<MapMarkerResource> =
      SelectByMarkerIdQuery(markerId) { cursor ->
    MapMarkerResource(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9)!!
    )
  }

  /**
   * Every column takes the incoming value, nulls included. An update keeps the row's rowid, so
   * the resource keeps its place in selectByMarkerId.
   */
  public fun upsertFull(
    id: String,
    marker_id: String,
    species: String,
    quantity: Long,
    age: String?,
    sex: String?,
    harvested: Long,
    game_category: String?,
    server_version: Long?,
    updated_at: String,
  ): QueryResult<Long> {
    // Ten values bind by index 0..9 in VALUES order. A null age, sex, game_category or
    // server_version binds SQL NULL and clears the column on conflict. quantity and harvested must
    // be non-null Longs. For example, storing A, then B, then upserting A again leaves the order
    // as A, B, because the conflict branch updates rather than reinserts.
    val result = driver.execute(-1_154_547_376,
        """
    |INSERT INTO mapMarkerResource(id, markerId, species, quantity, age, sex, harvested, gameCategory, serverVersion, updatedAt)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    |ON CONFLICT(id) DO UPDATE SET
    |    markerId = excluded.markerId,
    |    species = excluded.species,
    |    quantity = excluded.quantity,
    |    age = excluded.age,
    |    sex = excluded.sex,
    |    harvested = excluded.harvested,
    |    gameCategory = excluded.gameCategory,
    |    serverVersion = excluded.serverVersion,
    |    updatedAt = excluded.updatedAt
    """.trimMargin(), 10) {
          bindString(0, id)
          bindString(1, marker_id)
          bindString(2, species)
          bindLong(3, quantity)
          bindString(4, age)
          bindString(5, sex)
          bindLong(6, harvested)
          bindString(7, game_category)
          bindLong(8, server_version)
          bindString(9, updated_at)
        }
    // Emitted after execute, so re-run selects see the new values.
    notifyQueries(-1_154_547_376) { emit ->
      emit("mapMarkerResource")
    }
    return result
  }

  public fun deleteByMarkerId(markerId: String): QueryResult<Long> {
    // Removes all of a marker's resources at once and returns their number, or 0 if the marker has
    // none.
    val result = driver.execute(-1_974_817_815, """DELETE FROM mapMarkerResource WHERE markerId = ?""",
        1) {
          bindString(0, markerId)
        }
    notifyQueries(-1_974_817_815) { emit ->
      emit("mapMarkerResource")
    }
    return result
  }

  public fun deleteById(id: String): QueryResult<Long> {
    // After deleteById, inserting the same id again gets a fresh rowid, usually the largest, so
    // the resource moves towards the end of selectByMarkerId.
    val result = driver.execute(1_321_863_439, """DELETE FROM mapMarkerResource WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1_321_863_439) { emit ->
      emit("mapMarkerResource")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // The statement takes zero parameters, so there is no bind block.
    val result = driver.execute(181_186_756, """DELETE FROM mapMarkerResource""", 0)
    notifyQueries(181_186_756) { emit ->
      emit("mapMarkerResource")
    }
    return result
  }

  /**
   * Holds markerId so each re-execution binds the same marker. Listeners are keyed by table name,
   * so a write for any marker re-runs it.
   */
  private inner class SelectByMarkerIdQuery<out T : Any>(
    public val markerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("mapMarkerResource", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("mapMarkerResource", listener = listener)
    }

    /**
     * The mapper reads columns 0..9 in this SELECT order. ORDER BY rowid needs the table to have a
     * rowid, so it gives a stable insertion order for one marker.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-126_801_414,
        """
    |SELECT mapMarkerResource.id, mapMarkerResource.markerId, mapMarkerResource.species, mapMarkerResource.quantity, mapMarkerResource.age, mapMarkerResource.sex, mapMarkerResource.harvested, mapMarkerResource.gameCategory, mapMarkerResource.serverVersion, mapMarkerResource.updatedAt FROM mapMarkerResource
    |WHERE markerId = ?
    |ORDER BY rowid ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, markerId)
    }

    override fun toString(): String = "MapMarkerResource.sq:selectByMarkerId"
  }
}
