/*
 * Reads and writes the capturedMedia table, which tracks captured media drafts from capture
 * through marker attachment to upload. The three select methods return Query objects; their
 * execute runs a SELECT of every column and maps each row through capturedMedia(cursor). Each
 * write runs one statement through the driver and then calls notifyQueries with the table name.
 * Every Query registers its listener under that same name, so any write here tells all open
 * capturedMedia queries to run again. Status goes from PENDING_UPLOAD to UPLOADED or FAILED, and
 * resetFailedForRetry moves FAILED back.
 */
package guide.puff.mobile.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies the driver, notifyQueries and transaction support, and every method here
 * shares the one driver passed in.
 */
public class CapturedMediaQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The Query is lazy: no SQL runs until the caller executes it, and the id is fixed when the
   * Query is built.
   */
  public fun selectById(id: String): Query<CapturedMedia> = SelectByIdQuery(id) { cursor ->
    capturedMedia(cursor)
  }

  /**
   * A marker's drafts in their photo-slot order.
   */
  public fun selectByMarkerId(markerId: String): Query<CapturedMedia> =
      SelectByMarkerIdQuery(markerId) { cursor ->
    capturedMedia(cursor)
  }

  /**
   * Drafts still waiting for upload, oldest capture first (rowid breaks ties between equal
   * timestamps), at most limit rows. UPLOADED and FAILED drafts are not returned.
   */
  public fun selectPendingUpload(limit: Long): Query<CapturedMedia> =
      SelectPendingUploadQuery(limit) { cursor ->
    capturedMedia(cursor)
  }

  /**
   * Cursor indexes follow the column order of the table, which every SELECT here lists in full.
   */
  private fun capturedMedia(cursor: SqlCursor): CapturedMedia = CapturedMedia(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2)!!,
    cursor.getLong(3)!!,
    cursor.getString(4),
    cursor.getLong(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getLong(8)!!,
    cursor.getString(9),
    cursor.getString(10)!!,
    cursor.getString(11)!!
  )

  /**
   * The new draft starts without a marker, at position 0, as PENDING_UPLOAD with no attempts.
   */
  public fun insert(
    id: String,
    filePath: String,
    mimeType: String,
    sizeBytes: Long,
    createdAt: String,
    updatedAt: String,
  ): QueryResult<Long> {
    // Binding indexes 0 to 5 follow the column list in the statement, so reordering either the
    // list or the binds would put values in the wrong columns.
    val result = driver.execute(1_155_385_325, """
        |INSERT INTO capturedMedia(id, filePath, mimeType, sizeBytes, createdAt, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, filePath)
          bindString(2, mimeType)
          bindLong(3, sizeBytes)
          bindString(4, createdAt)
          bindString(5, updatedAt)
        }
    // The notification comes after the statement, so listeners re-query only once the new row is
    // written. It uses the same identifier as the execute call.
    notifyQueries(1_155_385_325) { emit ->
      emit("capturedMedia")
    }
    return result
  }

  /**
   * Only the marker, the slot and updatedAt change; the upload status is left as it is.
   */
  public fun attachToMarker(
    markerId: String?,
    position: Long,
    updatedAt: String,
    id: String,
  ): QueryResult<Long> {
    // A null markerId binds SQL NULL and detaches the draft. After that, selectByMarkerId no
    // longer finds it, because markerId = ? never matches NULL. If no row has that id, nothing
    // changes, but listeners are still notified.
    val result = driver.execute(350_836_014,
        """UPDATE capturedMedia SET markerId = ?, position = ?, updatedAt = ? WHERE id = ?""", 4) {
          bindString(0, markerId)
          bindLong(1, position)
          bindString(2, updatedAt)
          bindString(3, id)
        }
    notifyQueries(350_836_014) { emit ->
      emit("capturedMedia")
    }
    return result
  }

  /**
   * attemptCount and lastError keep their values. Once the status is UPLOADED, the draft no longer
   * appears in selectPendingUpload.
   */
  public fun markUploaded(
    serverMediaId: String?,
    updatedAt: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_757_005_183, """
        |UPDATE capturedMedia SET status = 'UPLOADED', serverMediaId = ?, updatedAt = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, serverMediaId)
          bindString(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(-1_757_005_183) { emit ->
      emit("capturedMedia")
    }
    return result
  }

  /**
   * The failure that ends the retries is counted as an attempt too.
   */
  public fun markFailed(
    lastError: String?,
    updatedAt: String,
    id: String,
  ): QueryResult<Long> {
    // FAILED takes the draft out of selectPendingUpload until resetFailedForRetry runs. lastError
    // takes the given message, and a null message clears it.
    val result = driver.execute(1_659_815_070, """
        |UPDATE capturedMedia SET status = 'FAILED', attemptCount = attemptCount + 1, lastError = ?,
        |    updatedAt = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, lastError)
          bindString(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(1_659_815_070) { emit ->
      emit("capturedMedia")
    }
    return result
  }

  /**
   * Counts a failed try without touching status, so a PENDING_UPLOAD draft stays in
   * selectPendingUpload's results. For example, attemptCount 2 becomes 3, and lastError is
   * overwritten.
   */
  public fun incrementAttempts(
    lastError: String?,
    updatedAt: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-955_315_679, """
        |UPDATE capturedMedia SET attemptCount = attemptCount + 1, lastError = ?, updatedAt = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, lastError)
          bindString(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(-955_315_679) { emit ->
      emit("capturedMedia")
    }
    return result
  }

  /**
   * Every FAILED draft goes back to PENDING_UPLOAD with its attempt count cleared, so the next
   * uploadPending tries it again from the start.
   */
  public fun resetFailedForRetry(updatedAt: String): QueryResult<Long> {
    // lastError is left as it was, and drafts in any other status are untouched. Every reset row
    // gets the same updatedAt.
    val result = driver.execute(-27_350_729, """
        |UPDATE capturedMedia SET status = 'PENDING_UPLOAD', attemptCount = 0, updatedAt = ?
        |WHERE status = 'FAILED'
        """.trimMargin(), 1) {
          bindString(0, updatedAt)
        }
    notifyQueries(-27_350_729) { emit ->
      emit("capturedMedia")
    }
    return result
  }

  /**
   * Removes only the table row; this statement does nothing to the file at filePath. Listeners are
   * notified even when no row matched.
   */
  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(-1_083_911_343, """DELETE FROM capturedMedia WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1_083_911_343) { emit ->
      emit("capturedMedia")
    }
    return result
  }

  /**
   * Empties the table, drafts of every status included, then notifies once.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(242_128_450, """DELETE FROM capturedMedia""", 0)
    notifyQueries(242_128_450) { emit ->
      emit("capturedMedia")
    }
    return result
  }

  /**
   * Each query class pairs listener registration on the capturedMedia table with the SELECT it
   * runs. execute queries anew on every call, so each result reflects the table at that moment.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("capturedMedia", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("capturedMedia", listener = listener)
    }

    /**
     * The column list matches the index order that capturedMedia(cursor) reads; id is bound at
     * index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-209_489_374,
        """
    |SELECT capturedMedia.id, capturedMedia.filePath, capturedMedia.mimeType, capturedMedia.sizeBytes, capturedMedia.markerId, capturedMedia.position, capturedMedia.status, capturedMedia.serverMediaId, capturedMedia.attemptCount, capturedMedia.lastError, capturedMedia.createdAt, capturedMedia.updatedAt FROM capturedMedia
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "CapturedMedia.sq:selectById"
  }

  private inner class SelectByMarkerIdQuery<out T : Any>(
    public val markerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("capturedMedia", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("capturedMedia", listener = listener)
    }

    /**
     * markerId = ? never matches rows whose markerId is NULL, so unattached drafts are never
     * returned. Rows that share one position come back in no fixed order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_537_718_972,
        """
    |SELECT capturedMedia.id, capturedMedia.filePath, capturedMedia.mimeType, capturedMedia.sizeBytes, capturedMedia.markerId, capturedMedia.position, capturedMedia.status, capturedMedia.serverMediaId, capturedMedia.attemptCount, capturedMedia.lastError, capturedMedia.createdAt, capturedMedia.updatedAt FROM capturedMedia
    |WHERE markerId = ?
    |ORDER BY position ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, markerId)
    }

    override fun toString(): String = "CapturedMedia.sq:selectByMarkerId"
  }

  private inner class SelectPendingUploadQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("capturedMedia", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("capturedMedia", listener = listener)
    }

    /**
     * createdAt is compared as text, so the order is by time only when the timestamps sort as
     * strings do. A limit of 0 returns no rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_087_194_584,
        """
    |SELECT capturedMedia.id, capturedMedia.filePath, capturedMedia.mimeType, capturedMedia.sizeBytes, capturedMedia.markerId, capturedMedia.position, capturedMedia.status, capturedMedia.serverMediaId, capturedMedia.attemptCount, capturedMedia.lastError, capturedMedia.createdAt, capturedMedia.updatedAt FROM capturedMedia
    |WHERE status = 'PENDING_UPLOAD'
    |ORDER BY createdAt ASC, rowid ASC
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "CapturedMedia.sq:selectPendingUpload"
  }
}
