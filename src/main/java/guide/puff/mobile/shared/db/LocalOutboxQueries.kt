/*
 * Keeps a queue of local entity changes in the localOutbox table, ordered and addressed by opSeq.
 * insertOp appends a row. selectBatch reads the oldest rows, selectByEntity reads one entity's
 * rows, and selectPendingEntityIds lists the entities that still have rows. The list-taking writes
 * (stampBatchKey, incrementAttempts, updateBaseServerVersion, deleteByOpSeqs) choose rows through
 * an IN list of opSeq values. Each write then calls notifyQueries with the table name that every
 * Query here listens on, so open queries run again.
 */
package guide.puff.mobile.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class LocalOutboxQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * One row per pending op, oldest first: opSeq is AUTOINCREMENT, so its order is the order the
   * ops were written in, which is the order push sends them in.
   */
  public fun selectBatch(limit: Long): Query<LocalOutbox> = SelectBatchQuery(limit) { cursor ->
    LocalOutbox(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)
    )
  }

  /**
   * Every pending op of one entity, in opSeq order.
   */
  public fun selectByEntity(entityType: String, entityId: String): Query<LocalOutbox> =
      SelectByEntityQuery(entityType, entityId) { cursor ->
    LocalOutbox(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)
    )
  }

  /**
   * Ids of the entities of one type that still have at least one op waiting, each id once.
   */
  public fun selectPendingEntityIds(entityType: String): Query<String> =
      SelectPendingEntityIdsQuery(entityType) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * opSeq is left to AUTOINCREMENT; attemptCount starts at its default 0 and the batch key at
   * null.
   */
  public fun insertOp(
    id: String,
    entityType: String,
    entityId: String,
    op: String,
    baseVersion: Long?,
    payloadJson: String?,
    createdAt: String,
  ): QueryResult<Long> {
    // The op argument is stored in the changeType column and baseVersion in baseServerVersion. A
    // null baseVersion or payloadJson binds SQL NULL.
    val result = driver.execute(1_916_983_824, """
        |INSERT INTO localOutbox(id, entityType, entityId, changeType, baseServerVersion, payloadJson, createdAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, entityType)
          bindString(2, entityId)
          bindString(3, op)
          bindLong(4, baseVersion)
          bindString(5, payloadJson)
          bindString(6, createdAt)
        }
    // Listeners are told only after the row is written.
    notifyQueries(1_916_983_824) { emit ->
      emit("localOutbox")
    }
    return result
  }

  /**
   * The statement text depends on the list length, so it is not cached (null identifier).
   */
  public fun stampBatchKey(batch_idempotency_key: String?, op_seq_list: Collection<Long>):
      QueryResult<Long> {
    // createArguments builds one placeholder per element. For example, opSeqs [7, 8, 9] give (?,
    // ?, ?), and with the key in front the statement takes 4 arguments.
    val op_seq_listIndexes = createArguments(count = op_seq_list.size)
    val result = driver.execute(null,
        """UPDATE localOutbox SET batchIdempotencyKey = ? WHERE opSeq IN $op_seq_listIndexes""",
        1 + op_seq_list.size) {
          // The key goes to index 0 because its placeholder comes first in the text. The opSeqs
          // fill indexes 1 to n in the collection's iteration order, e.g. 7 to 1, 8 to 2, 9 to 3.
          var parameterIndex = 0
          bindString(parameterIndex++, batch_idempotency_key)
          op_seq_list.forEach { bindLong(parameterIndex++, it) }
        }
    // notifyQueries still gets a fixed identifier, so listeners are told even though the statement
    // itself has none.
    notifyQueries(-1_100_646_446) { emit ->
      emit("localOutbox")
    }
    return result
  }

  public fun incrementAttempts(last_error: String?, op_seq_list: Collection<Long>):
      QueryResult<Long> {
    val op_seq_listIndexes = createArguments(count = op_seq_list.size)
    // Every listed op gets the same lastError, and each attemptCount rises by one. Rows stay in
    // the table, so selectBatch keeps returning them.
    val result = driver.execute(null,
        """UPDATE localOutbox SET attemptCount = attemptCount + 1, lastError = ? WHERE opSeq IN $op_seq_listIndexes""",
        1 + op_seq_list.size) {
          var parameterIndex = 0
          bindString(parameterIndex++, last_error)
          op_seq_list.forEach { bindLong(parameterIndex++, it) }
        }
    notifyQueries(-2_059_540_225) { emit ->
      emit("localOutbox")
    }
    return result
  }

  public fun updateBaseServerVersion(base_server_version: Long?, op_seq_list: Collection<Long>):
      QueryResult<Long> {
    val op_seq_listIndexes = createArguments(count = op_seq_list.size)
    // Sets one version on every listed op, and null clears it. Binding follows stampBatchKey: the
    // value first, then the opSeqs.
    val result = driver.execute(null,
        """UPDATE localOutbox SET baseServerVersion = ? WHERE opSeq IN $op_seq_listIndexes""",
        1 + op_seq_list.size) {
          var parameterIndex = 0
          bindLong(parameterIndex++, base_server_version)
          op_seq_list.forEach { bindLong(parameterIndex++, it) }
        }
    notifyQueries(-1_127_168_859) { emit ->
      emit("localOutbox")
    }
    return result
  }

  public fun deleteByOpSeqs(op_seq_list: Collection<Long>): QueryResult<Long> {
    val op_seq_listIndexes = createArguments(count = op_seq_list.size)
    // There is no leading value here, so the opSeqs start at index 0 and the argument count is
    // just the list size. An opSeq with no row is passed over without error.
    val result = driver.execute(null,
        """DELETE FROM localOutbox WHERE opSeq IN $op_seq_listIndexes""", op_seq_list.size) {
          var parameterIndex = 0
          op_seq_list.forEach { bindLong(parameterIndex++, it) }
        }
    notifyQueries(-282_529_139) { emit ->
      emit("localOutbox")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Clears every op, whether stamped with a batch key or not.
    val result = driver.execute(-677_301_472, """DELETE FROM localOutbox""", 0)
    notifyQueries(-677_301_472) { emit ->
      emit("localOutbox")
    }
    return result
  }

  /**
   * Every query class here listens on localOutbox, so any write in this class makes it run again.
   */
  private inner class SelectBatchQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("localOutbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("localOutbox", listener = listener)
    }

    /**
     * There is no WHERE clause, so ops already stamped with a batch key or carrying attempts are
     * returned too, still in opSeq order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_008_768_952,
        """
    |SELECT localOutbox.opSeq, localOutbox.id, localOutbox.entityType, localOutbox.entityId, localOutbox.changeType, localOutbox.baseServerVersion, localOutbox.payloadJson, localOutbox.batchIdempotencyKey, localOutbox.createdAt, localOutbox.attemptCount, localOutbox.lastError FROM localOutbox
    |ORDER BY opSeq ASC
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "LocalOutbox.sq:selectBatch"
  }

  private inner class SelectByEntityQuery<out T : Any>(
    public val entityType: String,
    public val entityId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("localOutbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("localOutbox", listener = listener)
    }

    /**
     * entityType is bound at index 0 and entityId at index 1, and a row must match both.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_859_376_308,
        """
    |SELECT localOutbox.opSeq, localOutbox.id, localOutbox.entityType, localOutbox.entityId, localOutbox.changeType, localOutbox.baseServerVersion, localOutbox.payloadJson, localOutbox.batchIdempotencyKey, localOutbox.createdAt, localOutbox.attemptCount, localOutbox.lastError FROM localOutbox
    |WHERE entityType = ? AND entityId = ?
    |ORDER BY opSeq ASC
    """.trimMargin(), mapper, 2) {
      bindString(0, entityType)
      bindString(1, entityId)
    }

    override fun toString(): String = "LocalOutbox.sq:selectByEntity"
  }

  private inner class SelectPendingEntityIdsQuery<out T : Any>(
    public val entityType: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("localOutbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("localOutbox", listener = listener)
    }

    /**
     * DISTINCT collapses several ops of one entity into one id. With no ORDER BY, the order of the
     * ids is not fixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_217_472_976,
        """SELECT DISTINCT entityId FROM localOutbox WHERE entityType = ?""", mapper, 1) {
      bindString(0, entityType)
    }

    override fun toString(): String = "LocalOutbox.sq:selectPendingEntityIds"
  }
}
