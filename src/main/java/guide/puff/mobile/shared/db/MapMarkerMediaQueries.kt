/*
 * Stores and reads the photos attached to map markers, one row per photo keyed by id, with
 * markerId grouping them and position ordering them. selectByMarkerId returns a live Query that
 * registers its listeners on the mapMarkerMedia table name. Each write method runs one statement
 * through the driver and then emits that same table name through notifyQueries, which makes those
 * listeners re-run the select. Writes return the driver's QueryResult, which holds the affected
 * row count.
 */
package guide.puff.mobile.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class MapMarkerMediaQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * A marker's photos in their position order.
   */
  public fun selectByMarkerId(markerId: String): Query<MapMarkerMedia> =
      SelectByMarkerIdQuery(markerId) { cursor ->
    MapMarkerMedia(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6)!!
    )
  }

  /**
   * Every column takes the incoming value, nulls included.
   */
  public fun upsertFull(
    id: String,
    marker_id: String,
    media_id: String,
    position: Long,
    download_url: String?,
    server_version: Long?,
    updated_at: String,
  ): QueryResult<Long> {
    // Values bind by index 0..6 in VALUES order. A null download_url or server_version binds SQL
    // NULL, so on conflict it clears the stored value. ON CONFLICT(id) requires id to be the
    // primary key or unique. A clash keeps the row and overwrites every other column, including
    // markerId, which can move a photo to another marker.
    val result = driver.execute(-976_647_686,
        """
    |INSERT INTO mapMarkerMedia(id, markerId, mediaId, position, downloadUrl, serverVersion, updatedAt)
    |VALUES (?, ?, ?, ?, ?, ?, ?)
    |ON CONFLICT(id) DO UPDATE SET
    |    markerId = excluded.markerId,
    |    mediaId = excluded.mediaId,
    |    position = excluded.position,
    |    downloadUrl = excluded.downloadUrl,
    |    serverVersion = excluded.serverVersion,
    |    updatedAt = excluded.updatedAt
    """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, marker_id)
          bindString(2, media_id)
          bindLong(3, position)
          bindString(4, download_url)
          bindLong(5, server_version)
          bindString(6, updated_at)
        }
    // Notification follows the execute call, so a listener that re-runs selectByMarkerId reads the
    // written row.
    notifyQueries(-976_647_686) { emit ->
      emit("mapMarkerMedia")
    }
    return result
  }

  /**
   * Touches only the URL. If no row has this id, nothing is written.
   */
  public fun updateDownloadUrl(download_url: String?, id: String): QueryResult<Long> {
    val result = driver.execute(-963_850_718,
        """UPDATE mapMarkerMedia SET downloadUrl = ? WHERE id = ?""", 2) {
          bindString(0, download_url)
          bindString(1, id)
        }
    // Listeners are notified even when no row matched and the count is 0.
    notifyQueries(-963_850_718) { emit ->
      emit("mapMarkerMedia")
    }
    return result
  }

  public fun deleteByMarkerId(markerId: String): QueryResult<Long> {
    // Removes all of a marker's photos in one statement. The result is their number, and it is 0
    // when the marker has none.
    val result = driver.execute(700_615_955, """DELETE FROM mapMarkerMedia WHERE markerId = ?""", 1) {
          bindString(0, markerId)
        }
    notifyQueries(700_615_955) { emit ->
      emit("mapMarkerMedia")
    }
    return result
  }

  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(1_499_763_129, """DELETE FROM mapMarkerMedia WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1_499_763_129) { emit ->
      emit("mapMarkerMedia")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // There is no bind block because the statement has zero parameters, matching the count of 0.
    val result = driver.execute(-1_614_189_862, """DELETE FROM mapMarkerMedia""", 0)
    notifyQueries(-1_614_189_862) { emit ->
      emit("mapMarkerMedia")
    }
    return result
  }

  /**
   * Listeners hook onto the table name, not the marker. A write for any marker therefore re-runs
   * this query too.
   */
  private inner class SelectByMarkerIdQuery<out T : Any>(
    public val markerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("mapMarkerMedia", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("mapMarkerMedia", listener = listener)
    }

    /**
     * Columns are selected in the order the mapper reads them (0..6). Rows with equal position
     * come back in an order SQL does not fix.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_746_334_940,
        """
    |SELECT mapMarkerMedia.id, mapMarkerMedia.markerId, mapMarkerMedia.mediaId, mapMarkerMedia.position, mapMarkerMedia.downloadUrl, mapMarkerMedia.serverVersion, mapMarkerMedia.updatedAt FROM mapMarkerMedia
    |WHERE markerId = ?
    |ORDER BY position ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, markerId)
    }

    override fun toString(): String = "MapMarkerMedia.sq:selectByMarkerId"
  }
}
