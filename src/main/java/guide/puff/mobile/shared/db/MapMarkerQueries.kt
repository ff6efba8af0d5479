/*
 * Reads and writes the mapMarker table, with a join to mapMarkerResource for list views, through
 * SQLDelight Query objects and write methods. Each public select builds a private Query subclass.
 * Its execute runs the SQL, and a cursor lambda hands the columns, by position, to a caller's
 * mapper; the overloads without a mapper pack the row into MapMarker, SelectAllForList or
 * SelectFiltered. Every write goes through the shared driver and then calls notifyQueries for
 * mapMarker, which wakes the Query objects listening on that table so observers re-run. In the
 * team-gated queries a row with no teamId passes, and any other row must match the caller's
 * activeTeamId.
 */
package guide.puff.mobile.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support from TransacterImpl; every query and write below runs on the driver
 * passed in here.
 */
public class MapMarkerQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor positions 0 to 16 follow the SELECT list in SelectByIdQuery. The assertions on id,
   * kind, visibility and updatedAt match the mapper's non-nullable parameters, so a NULL in those
   * columns throws while the row is built. No team check is applied here, unlike
   * selectByIdVisible.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    kind: String,
    ownerId: String?,
    lat: Double?,
    lon: Double?,
    geometryJson: String?,
    title: String?,
    note: String?,
    visibility: String,
    activity: String?,
    district: String?,
    nearestSettlement: String?,
    eventAt: String?,
    weatherSnapshotJson: String?,
    teamId: String?,
    serverVersion: Long?,
    updatedAt: String,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getString(16)!!
    )
  }

  /**
   * Same lookup as the generic overload, packing the columns into a MapMarker in the same order.
   */
  public fun selectById(id: String): Query<MapMarker> = selectById(id) { id_, kind, ownerId, lat,
      lon, geometryJson, title, note, visibility, activity, district, nearestSettlement, eventAt,
      weatherSnapshotJson, teamId, serverVersion, updatedAt ->
    MapMarker(
      id_,
      kind,
      ownerId,
      lat,
      lon,
      geometryJson,
      title,
      note,
      visibility,
      activity,
      district,
      nearestSettlement,
      eventAt,
      weatherSnapshotJson,
      teamId,
      serverVersion,
      updatedAt
    )
  }

  /**
   * Single-marker fetch gated by teamId visibility.
   */
  public fun <T : Any> selectByIdVisible(
    id: String,
    activeTeamId: String?,
    mapper: (
      id: String,
      kind: String,
      ownerId: String?,
      lat: Double?,
      lon: Double?,
      geometryJson: String?,
      title: String?,
      note: String?,
      visibility: String,
      activity: String?,
      district: String?,
      nearestSettlement: String?,
      eventAt: String?,
      weatherSnapshotJson: String?,
      teamId: String?,
      serverVersion: Long?,
      updatedAt: String,
    ) -> T,
  ): Query<T> = SelectByIdVisibleQuery(id, activeTeamId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getString(16)!!
    )
  }

  /**
   * Single-marker fetch gated by teamId visibility.
   */
  public fun selectByIdVisible(id: String, activeTeamId: String?): Query<MapMarker> = selectByIdVisible(id,
      activeTeamId) { id_, kind, ownerId, lat, lon, geometryJson, title, note, visibility, activity,
      district, nearestSettlement, eventAt, weatherSnapshotJson, teamId, serverVersion, updatedAt
      ->
    MapMarker(
      id_,
      kind,
      ownerId,
      lat,
      lon,
      geometryJson,
      title,
      note,
      visibility,
      activity,
      district,
      nearestSettlement,
      eventAt,
      weatherSnapshotJson,
      teamId,
      serverVersion,
      updatedAt
    )
  }

  /**
   * List view: returns id/title/coords/activity plus the first
   * resource species. Visibility gated by teamId.
   * Newest first by updatedAt.
   */
  public fun <T : Any> selectAllForList(activeTeamId: String?,
      mapper: (
    id: String,
    title: String?,
    lat: Double?,
    lon: Double?,
    activity: String?,
    updatedAt: String,
    fallbackSpecies: String?,
  ) -> T): Query<T> = SelectAllForListQuery(activeTeamId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getDouble(2),
      cursor.getDouble(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * List view: returns id/title/coords/activity plus the first
   * resource species. Visibility gated by teamId.
   * Newest first by updatedAt.
   */
  public fun selectAllForList(activeTeamId: String?): Query<SelectAllForList> = selectAllForList(activeTeamId)
      { id, title, lat, lon, activity, updatedAt, fallbackSpecies ->
    SelectAllForList(
      id,
      title,
      lat,
      lon,
      activity,
      updatedAt,
      fallbackSpecies
    )
  }

  /**
   * Filtered list view. The year-range collapses to a lower-bound (>= dateFrom) and an upper-bound
   * (<= dateTo). The inline guard `? = 0` short-circuits each IN
   * clause when its filter slot is inactive.
   */
  public fun <T : Any> selectFiltered(
    activeTeamId: String?,
    activityFilterActive: Long,
    activities: Collection<String>,
    seasonFilterActive: Long,
    seasonMonths: Collection<Long>,
    dateFrom: String?,
    dateTo: String?,
    categoryFilterActive: Long,
    categories: Collection<String>,
    mapper: (
      id: String,
      title: String?,
      lat: Double?,
      lon: Double?,
      activity: String?,
      updatedAt: String,
      fallbackSpecies: String?,
    ) -> T,
  ): Query<T> {
    // Cursor positions 0 to 6 follow the aliased SELECT list shared with SelectAllForListQuery;
    // only id and updatedAt are asserted non-null.
    return SelectFilteredQuery(activeTeamId, activityFilterActive, activities, seasonFilterActive,
        seasonMonths, dateFrom, dateTo, categoryFilterActive, categories) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1),
        cursor.getDouble(2),
        cursor.getDouble(3),
        cursor.getString(4),
        cursor.getString(5)!!,
        cursor.getString(6)
      )
    }
  }

  /**
   * Filtered list view. The year-range collapses to a lower-bound (>= dateFrom) and an upper-bound
   * (<= dateTo). The inline guard `? = 0` short-circuits each IN
   * clause when its filter slot is inactive.
   */
  public fun selectFiltered(
    activeTeamId: String?,
    activityFilterActive: Long,
    activities: Collection<String>,
    seasonFilterActive: Long,
    seasonMonths: Collection<Long>,
    dateFrom: String?,
    dateTo: String?,
    categoryFilterActive: Long,
    categories: Collection<String>,
  ): Query<SelectFiltered> = selectFiltered(activeTeamId, activityFilterActive, activities,
      seasonFilterActive, seasonMonths, dateFrom, dateTo, categoryFilterActive, categories) {
      // Packs each filtered row into SelectFiltered, which has the same seven columns as the
      // unfiltered list row.
      id, title, lat, lon, activity, updatedAt, fallbackSpecies ->
    SelectFiltered(
      id,
      title,
      lat,
      lon,
      activity,
      updatedAt,
      fallbackSpecies
    )
  }

  /**
   * Inserts a marker or, when the id already exists, overwrites only the twelve listed columns.
   * geometryJson, note, district, nearestSettlement and weatherSnapshotJson are not in this
   * statement, so an existing row keeps them and a new row gets no value for them from here.
   */
  public fun upsertSummary(
    id: String,
    kind: String,
    ownerId: String?,
    lat: Double?,
    lon: Double?,
    title: String?,
    visibility: String,
    activity: String?,
    eventAt: String?,
    teamId: String?,
    serverVersion: Long?,
    updatedAt: String,
  ): QueryResult<Long> {
    // ownerId uses COALESCE, so a null incoming owner keeps the stored one; every other listed
    // column, including nullable ones such as title, is replaced even by null. The same statement
    // identifier is passed to notifyQueries below.
    val result = driver.execute(1214015995,
        """
    |INSERT INTO mapMarker(id, kind, ownerId, lat, lon, title, visibility, activity, eventAt, teamId, serverVersion, updatedAt)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    |ON CONFLICT(id) DO UPDATE SET
    |    kind = excluded.kind,
    |    ownerId = COALESCE(excluded.ownerId, mapMarker.ownerId),
    |    lat = excluded.lat,
    |    lon = excluded.lon,
    |    title = excluded.title,
    |    visibility = excluded.visibility,
    |    activity = excluded.activity,
    |    eventAt = excluded.eventAt,
    |    teamId = excluded.teamId,
    |    serverVersion = excluded.serverVersion,
    |    updatedAt = excluded.updatedAt
    """.trimMargin(), 12) {
          // Bind indexes 0 to 11 match the INSERT column list one to one; reordering either side
          // would write values into the wrong columns.
          bindString(0, id)
          bindString(1, kind)
          bindString(2, ownerId)
          bindDouble(3, lat)
          bindDouble(4, lon)
          bindString(5, title)
          bindString(6, visibility)
          bindString(7, activity)
          bindString(8, eventAt)
          bindString(9, teamId)
          bindLong(10, serverVersion)
          bindString(11, updatedAt)
        }
    // Runs after the write so that listeners on mapMarker re-execute and observers see the change;
    // every Query in this class listens on that table.
    notifyQueries(1214015995) { emit ->
      emit("mapMarker")
    }
    return result
  }

  /**
   * Full-row upsert. Unlike upsertSummary it also writes geometryJson, note, district,
   * nearestSettlement and weatherSnapshotJson, and on conflict it replaces all of them, so passing
   * null clears a stored value; only ownerId is kept by COALESCE when null arrives.
   */
  public fun upsertFull(
    id: String,
    kind: String,
    ownerId: String?,
    lat: Double?,
    lon: Double?,
    geometryJson: String?,
    title: String?,
    note: String?,
    visibility: String,
    activity: String?,
    district: String?,
    nearestSettlement: String?,
    eventAt: String?,
    weatherSnapshotJson: String?,
    teamId: String?,
    serverVersion: Long?,
    updatedAt: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1453291430,
        """
    |INSERT INTO mapMarker(id, kind, ownerId, lat, lon, geometryJson, title, note, visibility, activity, district, nearestSettlement, eventAt, weatherSnapshotJson, teamId, serverVersion, updatedAt)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    |ON CONFLICT(id) DO UPDATE SET
    |    kind = excluded.kind,
    |    ownerId = COALESCE(excluded.ownerId, mapMarker.ownerId),
    |    lat = excluded.lat,
    |    lon = excluded.lon,
    |    geometryJson = excluded.geometryJson,
    |    title = excluded.title,
    |    note = excluded.note,
    |    visibility = excluded.visibility,
    |    activity = excluded.activity,
    |    district = excluded.district,
    |    nearestSettlement = excluded.nearestSettlement,
    |    eventAt = excluded.eventAt,
    |    weatherSnapshotJson = excluded.weatherSnapshotJson,
    |    teamId = excluded.teamId,
    |    serverVersion = excluded.serverVersion,
    |    updatedAt = excluded.updatedAt
    """.trimMargin(), 17) {
          // Indexes 0 to 16 mirror the seventeen columns of the INSERT list, which follow the same
          // order as the MapMarker fields.
          bindString(0, id)
          bindString(1, kind)
          bindString(2, ownerId)
          bindDouble(3, lat)
          bindDouble(4, lon)
          bindString(5, geometryJson)
          bindString(6, title)
          bindString(7, note)
          bindString(8, visibility)
          bindString(9, activity)
          bindString(10, district)
          bindString(11, nearestSettlement)
          bindString(12, eventAt)
          bindString(13, weatherSnapshotJson)
          bindString(14, teamId)
          bindLong(15, serverVersion)
          bindString(16, updatedAt)
        }
    // Same notification as upsertSummary; list queries refresh too because they also listen on
    // mapMarker.
    notifyQueries(-1453291430) { emit ->
      emit("mapMarker")
    }
    return result
  }

  /**
   * Sets serverVersion and updatedAt for one id and touches no other column. Parameters follow the
   * SQL placeholders, so id comes last. If no row has that id, nothing changes and the row count
   * from the driver is zero.
   */
  public fun updateServerVersion(
    serverVersion: Long?,
    updatedAt: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-482222768,
        """
    |UPDATE mapMarker SET serverVersion = ?, updatedAt = ? WHERE id = ?
    """.trimMargin(), 3) {
          // A null serverVersion binds SQL NULL into the column.
          bindLong(0, serverVersion)
          bindString(1, updatedAt)
          bindString(2, id)
        }
    // Listeners are notified even when no row matched the id.
    notifyQueries(-482222768) { emit ->
      emit("mapMarker")
    }
    return result
  }

  /**
   * Removes one marker by id; this statement names only mapMarker and issues no delete against
   * mapMarkerResource.
   */
  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(1023119385, """DELETE FROM mapMarker WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1023119385) { emit ->
      emit("mapMarker")
    }
    return result
  }

  /**
   * Clears the whole table; there are no placeholders, hence the parameter count of zero.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-936828806, """DELETE FROM mapMarker""", 0)
    notifyQueries(-936828806) { emit ->
      emit("mapMarker")
    }
    return result
  }

  /**
   * Backs selectAllForList. It listens on both tables because fallbackSpecies comes from
   * mapMarkerResource, so a change to a resource re-runs the list.
   */
  private inner class SelectAllForListQuery<out T : Any>(
    public val activeTeamId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("mapMarker", "mapMarkerResource", listener = listener)
    }

    /**
     * Must detach from the same two tables that addListener used, or the listener would stay
     * attached to one of them.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("mapMarker", "mapMarkerResource", listener = listener)
    }

    /**
     * The identifier is null because the SQL text changes with activeTeamId (IS versus =), so one
     * cached statement cannot serve both forms. The subquery groups resources by marker and takes
     * MIN(rowid); SQLite fills the bare species column from the row holding that minimum.
     * fallbackSpecies is therefore the species of that marker's lowest-rowid resource, or NULL
     * through the LEFT JOIN when it has none. With activeTeamId null only unteamed markers pass;
     * with team T, unteamed markers and T's markers pass.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
        """
    |SELECT
    |    m.id AS id,
    |    m.title AS title,
    |    m.lat AS lat,
    |    m.lon AS lon,
    |    m.activity AS activity,
    |    m.updatedAt AS updatedAt,
    |    firstResource.species AS fallbackSpecies
    |FROM mapMarker m
    |LEFT JOIN (
    |    SELECT markerId, species, MIN(rowid) AS rid
    |    FROM mapMarkerResource
    |    GROUP BY markerId
    |) firstResource ON firstResource.markerId = m.id
    |WHERE (m.teamId IS NULL OR m.teamId ${ if (activeTeamId == null) "IS" else "=" } ?)
    |ORDER BY m.updatedAt DESC
    """.trimMargin(), mapper, 1) {
      // Bound even when null: with the IS operator the test becomes teamId IS NULL.
      bindString(0, activeTeamId)
    }

    override fun toString(): String = "MapMarker.sq:selectAllForList"
  }

  /**
   * Backs selectById and listens only on mapMarker, since all its columns come from that table.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("mapMarker", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("mapMarker", listener = listener)
    }

    /**
     * A fixed identifier works here because this SQL text never changes.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1897541354,
        """
    |SELECT mapMarker.id, mapMarker.kind, mapMarker.ownerId, mapMarker.lat, mapMarker.lon, mapMarker.geometryJson, mapMarker.title, mapMarker.note, mapMarker.visibility, mapMarker.activity, mapMarker.district, mapMarker.nearestSettlement, mapMarker.eventAt, mapMarker.weatherSnapshotJson, mapMarker.teamId, mapMarker.serverVersion, mapMarker.updatedAt FROM mapMarker WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "MapMarker.sq:selectById"
  }

  /**
   * Backs selectByIdVisible. It returns the same row as SelectByIdQuery, but only when that row's
   * teamId is NULL or equals activeTeamId; otherwise the query yields no row.
   */
  private inner class SelectByIdVisibleQuery<out T : Any>(
    public val id: String,
    public val activeTeamId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("mapMarker", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("mapMarker", listener = listener)
    }

    /**
     * The identifier is null for the same reason as in SelectAllForListQuery: the operator before
     * the second placeholder is chosen for each instance.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
        """SELECT mapMarker.id, mapMarker.kind, mapMarker.ownerId, mapMarker.lat, mapMarker.lon, mapMarker.geometryJson, mapMarker.title, mapMarker.note, mapMarker.visibility, mapMarker.activity, mapMarker.district, mapMarker.nearestSettlement, mapMarker.eventAt, mapMarker.weatherSnapshotJson, mapMarker.teamId, mapMarker.serverVersion, mapMarker.updatedAt FROM mapMarker WHERE id = ? AND (teamId IS NULL OR teamId ${ if (activeTeamId == null) "IS" else "=" } ?)""",
        mapper, 2) {
      bindString(0, id)
      // With activeTeamId null this binds NULL against IS, so a teamed marker stays hidden from a
      // caller with no team.
      bindString(1, activeTeamId)
    }

    override fun toString(): String = "MapMarker.sq:selectByIdVisible"
  }

  /**
   * Backs selectFiltered. Each filter slot has a Long flag: 0 turns the slot off, and any other
   * value applies it with its bound list. The flag alone decides whether a filter applies; the
   * size of its list does not.
   */
  private inner class SelectFilteredQuery<out T : Any>(
    public val activeTeamId: String?,
    public val activityFilterActive: Long,
    public val activities: Collection<String>,
    public val seasonFilterActive: Long,
    public val seasonMonths: Collection<Long>,
    public val dateFrom: String?,
    public val dateTo: String?,
    public val categoryFilterActive: Long,
    public val categories: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listens on both tables, because fallbackSpecies and the category EXISTS both read
      // mapMarkerResource.
      driver.addListener("mapMarker", "mapMarkerResource", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("mapMarker", "mapMarkerResource", listener = listener)
    }

    /**
     * Builds the placeholder lists first, then the SQL, then binds values in the exact order the ?
     * marks appear.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments yields a parenthesised run of placeholders, one for each item in the
      // collection, which is spliced into the matching IN clause.
      val activitiesIndexes = createArguments(count = activities.size)
      val seasonMonthsIndexes = createArguments(count = seasonMonths.size)
      val categoriesIndexes = createArguments(count = categories.size)
      // The parameter count is 8 fixed placeholders (team, three flags, dateFrom twice, dateTo
      // twice) plus one per list item; with 2 activities, 0 months and 1 category that makes 11.
      // Months come from characters 6–7 of eventAt, which are the month digits for a YYYY-MM-DD
      // value, so '07' casts to 7. The date bounds compare as text, so they order correctly only
      // when both sides share the same zero-padded layout. A marker with null eventAt fails any
      // active season or date filter.
      return driver.executeQuery(null,
          """
          |SELECT
          |    m.id AS id,
          |    m.title AS title,
          |    m.lat AS lat,
          |    m.lon AS lon,
          |    m.activity AS activity,
          |    m.updatedAt AS updatedAt,
          |    firstResource.species AS fallbackSpecies
          |FROM mapMarker m
          |LEFT JOIN (
          |    SELECT markerId, species, MIN(rowid) AS rid
          |    FROM mapMarkerResource
          |    GROUP BY markerId
          |) firstResource ON firstResource.markerId = m.id
          |WHERE (m.teamId IS NULL OR m.teamId ${ if (activeTeamId == null) "IS" else "=" } ?)
          |  AND (? = 0 OR m.activity IN $activitiesIndexes)
          |  AND (? = 0 OR (m.eventAt IS NOT NULL AND CAST(substr(m.eventAt, 6, 2) AS INTEGER) IN $seasonMonthsIndexes))
          |  AND (? IS NULL OR (m.eventAt IS NOT NULL AND m.eventAt >= ?))
          |  AND (? IS NULL OR (m.eventAt IS NOT NULL AND m.eventAt <= ?))
          |  AND (? = 0 OR EXISTS (
          |        SELECT 1 FROM mapMarkerResource r WHERE r.markerId = m.id AND r.gameCategory IN $categoriesIndexes
          |      ))
          |ORDER BY m.updatedAt DESC
          """.trimMargin(), mapper, 8 + activities.size + seasonMonths.size + categories.size) {
            // A running index keeps binds aligned with placeholders whatever the list sizes are.
            var parameterIndex = 0
            bindString(parameterIndex++, activeTeamId)
            bindLong(parameterIndex++, activityFilterActive)
            // Activity items come right after their flag because the flag's ? comes before the IN
            // list in the SQL.
            activities.forEach { bindString(parameterIndex++, it) }
            bindLong(parameterIndex++, seasonFilterActive)
            seasonMonths.forEach { bindLong(parameterIndex++, it) }
            // dateFrom is bound twice, once for the IS NULL test and once for the >= comparison; a
            // null dateFrom makes the first test true and turns the lower bound off.
            bindString(parameterIndex++, dateFrom)
            bindString(parameterIndex++, dateFrom)
            // dateTo follows the same two-slot pattern for the upper bound.
            bindString(parameterIndex++, dateTo)
            bindString(parameterIndex++, dateTo)
            bindLong(parameterIndex++, categoryFilterActive)
            // Category items go last, matching the EXISTS subquery at the end of the WHERE clause.
            categories.forEach { bindString(parameterIndex++, it) }
          }
    }

    override fun toString(): String = "MapMarker.sq:selectFiltered"
  }
}
