/*
 * Reads and writes rows of the mapRegion table through an SqlDriver, mapping the five columns into
 * MapRegion or a caller-supplied type. Read methods return Query objects that listen on the
 * mapRegion table, and every write calls notifyQueries with that table name, so live queries
 * re-run after any change. Catalog refreshes go through upsertSummary, which leaves pmtilesUrl
 * untouched, while updatePmtilesUrl sets the URL and version of an existing row.
 */
package guide.puff.mobile.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class MapRegionQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * The mapper gets the columns in SELECT order, and the first four are read with !!, so a NULL
     * in any of them throws; only pmtilesUrl may be null.
     */
    public fun <T : Any> selectAll(mapper: (
        code: String,
        nameRu: String,
        version: String,
        sizeBytes: Long,
        pmtilesUrl: String?,
    ) -> T): Query<T> = Query(1317605135, arrayOf("mapRegion"), driver, "MapRegion.sq", "selectAll",
        """
        |SELECT mapRegion.code, mapRegion.nameRu, mapRegion.version, mapRegion.sizeBytes, mapRegion.pmtilesUrl FROM mapRegion
        """.trimMargin()) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getLong(3)!!,
        cursor.getString(4)
      )
    }

    public fun selectAll(): Query<MapRegion> = selectAll { code, nameRu, version, sizeBytes, pmtilesUrl ->
      MapRegion(
        code,
        nameRu,
        version,
        sizeBytes,
        pmtilesUrl
      )
    }

    /**
     * Uses its own Query subclass so that code is bound on every execution and the result reloads
     * when mapRegion changes.
     */
    public fun <T : Any> selectByCode(code: String, mapper: (
        code: String,
        nameRu: String,
        version: String,
        sizeBytes: Long,
        pmtilesUrl: String?,
    ) -> T): Query<T> = SelectByCodeQuery(code) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getLong(3)!!,
        cursor.getString(4)
      )
    }

    public fun selectByCode(code: String): Query<MapRegion> = selectByCode(code) { code_, nameRu, version, sizeBytes, pmtilesUrl ->
      MapRegion(
        code_,
        nameRu,
        version,
        sizeBytes,
        pmtilesUrl
      )
    }

    /**
     * Записывает метаданные каталога. pmtilesUrl не трогаем.
     */
    public fun upsertSummary(
        code: String,
        nameRu: String,
        version: String,
        sizeBytes: Long,
    ): QueryResult<Long> {
      // ON CONFLICT(code) needs a unique constraint on code, so there is at most one row per code,
      // and an existing row keeps its pmtilesUrl; for example, a row with a stored URL at version
      // 1, upserted with version 2, ends at version 2 with the same URL.
      val result = driver.execute(1911906945, """
          |INSERT INTO mapRegion(code, nameRu, version, sizeBytes)
          |VALUES (?, ?, ?, ?)
          |ON CONFLICT(code) DO UPDATE SET
          |    nameRu = excluded.nameRu,
          |    version = excluded.version,
          |    sizeBytes = excluded.sizeBytes
          """.trimMargin(), 4) {
            bindString(0, code)
            bindString(1, nameRu)
            bindString(2, version)
            bindLong(3, sizeBytes)
          }
      notifyQueries(1911906945, { emit -> emit("mapRegion") })
      return result
    }

    /**
     * Записывает pmtilesUrl и version для региона code.
     */
    public fun updatePmtilesUrl(
        pmtilesUrl: String?,
        version: String,
        code: String,
    ): QueryResult<Long> {
      val result = driver.execute(1900026630, """UPDATE mapRegion SET pmtilesUrl = ?, version = ? WHERE code = ?""", 3) {
            // A null pmtilesUrl is bound as SQL NULL and clears the stored URL, and when no row
            // has this code, nothing is inserted.
            bindString(0, pmtilesUrl)
            bindString(1, version)
            bindString(2, code)
          }
      notifyQueries(1900026630, { emit -> emit("mapRegion") })
      return result
    }

    /**
     * Clears every region row, stored URLs included, and then notifies mapRegion listeners.
     */
    public fun deleteAll(): QueryResult<Long> {
      val result = driver.execute(-1620096000, """DELETE FROM mapRegion""", 0)
      notifyQueries(-1620096000, { emit -> emit("mapRegion") })
      return result
    }

    private inner class SelectByCodeQuery<out T : Any>(
        public val code: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      /**
       * Listeners are keyed by table name, which matches the name that the write methods pass to
       * notifyQueries.
       */
      override fun addListener(listener: Listener) {
        driver.addListener("mapRegion", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("mapRegion", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1107982006, """SELECT mapRegion.code, mapRegion.nameRu, mapRegion.version, mapRegion.sizeBytes, mapRegion.pmtilesUrl FROM mapRegion WHERE code = ?""", mapper, 1) {
        bindString(0, code)
      }

      override fun toString(): String = "MapRegion.sq:selectByCode"
    }
}
