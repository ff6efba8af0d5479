/*
 * Keeps a record of which offline map regions are downloaded, one row per regionCode holding the
 * file version, file path and download time. selectAll and selectByRegionCode return live queries.
 * Both listen on the offlineMapDownload table name, which is the same name upsertFull and
 * deleteByRegionCode emit after they write. The generic Query factory serves the parameterless
 * list, while the single-region lookup needs its own inner class to carry the bound regionCode.
 */
package guide.puff.mobile.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Every write below notifies "offlineMapDownload" listeners, so live queries on this table re-run.
 */
public class OfflineMapDownloadQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The table-name array makes this Query listen on offlineMapDownload itself. Sorting is by
   * regionCode text, so "b10" comes before "b9".
   */
  public fun selectAll(): Query<OfflineMapDownload> = Query(-266_307_210,
      arrayOf("offlineMapDownload"), driver, "OfflineMapDownload.sq", "selectAll", """
      |SELECT offlineMapDownload.regionCode, offlineMapDownload.fileVersion, offlineMapDownload.filePath, offlineMapDownload.downloadedAt FROM offlineMapDownload
      |ORDER BY regionCode
      """.trimMargin()) { cursor ->
    OfflineMapDownload(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * regionCode is the upsert conflict key, so this yields at most one row, which suits
   * executeAsOneOrNull. A region that was never stored yields none.
   */
  public fun selectByRegionCode(regionCode: String): Query<OfflineMapDownload> =
      SelectByRegionCodeQuery(regionCode) { cursor ->
    OfflineMapDownload(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * Writes every column; an existing regionCode is overwritten in place.
   */
  public fun upsertFull(
    regionCode: String,
    fileVersion: String,
    filePath: String,
    downloadedAt: String,
  ): QueryResult<Long> {
    // Values bind 0..3 in VALUES order. The conflict branch never rewrites regionCode, so a row
    // keeps its key for life.
    val result = driver.execute(1_278_586_893, """
        |INSERT INTO offlineMapDownload(regionCode, fileVersion, filePath, downloadedAt)
        |VALUES (?, ?, ?, ?)
        |ON CONFLICT(regionCode) DO UPDATE SET
        |    fileVersion = excluded.fileVersion,
        |    filePath = excluded.filePath,
        |    downloadedAt = excluded.downloadedAt
        """.trimMargin(), 4) {
          bindString(0, regionCode)
          bindString(1, fileVersion)
          bindString(2, filePath)
          bindString(3, downloadedAt)
        }
    notifyQueries(1_278_586_893) { emit ->
      emit("offlineMapDownload")
    }
    return result
  }

  /**
   * The count is 1 when the region was stored and 0 otherwise. Listeners are notified in both
   * cases.
   */
  public fun deleteByRegionCode(regionCode: String): QueryResult<Long> {
    val result = driver.execute(-1_909_778_254,
        """DELETE FROM offlineMapDownload WHERE regionCode = ?""", 1) {
          bindString(0, regionCode)
        }
    notifyQueries(-1_909_778_254) { emit ->
      emit("offlineMapDownload")
    }
    return result
  }

  /**
   * Keeps regionCode so every re-execution after a notification binds the same region.
   */
  private inner class SelectByRegionCodeQuery<out T : Any>(
    public val regionCode: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * This must use the same table name the writes emit, or a lookup would not refresh after an
     * upsert or delete.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("offlineMapDownload", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("offlineMapDownload", listener = listener)
    }

    /**
     * It selects the same four columns in the same order as selectAll, so both mappers read
     * indices 0..3 alike.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(212_489_859, """SELECT offlineMapDownload.regionCode, offlineMapDownload.fileVersion, offlineMapDownload.filePath, offlineMapDownload.downloadedAt FROM offlineMapDownload WHERE regionCode = ?""", mapper, 1) {
      bindString(0, regionCode)
    }

    override fun toString(): String = "OfflineMapDownload.sq:selectByRegionCode"
  }
}
