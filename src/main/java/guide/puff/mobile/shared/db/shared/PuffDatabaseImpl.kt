/*
 * Builds a PuffDatabase on top of one SqlDriver and defines the SQL layout that database expects.
 * The class hands the same driver to TransacterImpl and to every per-table query object, so all
 * queries and transactions go through that one driver. The nested Schema object reports version 1
 * and, in create, issues twelve CREATE TABLE statements followed by four CREATE INDEX statements.
 * Two extension members on KClass<PuffDatabase> return that schema and construct the
 * implementation, so callers only deal with the interface type. The tables must exist before any
 * query object is used, so create has to run first on an empty database.
 */
package guide.puff.mobile.shared.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import guide.puff.mobile.shared.db.ActiveTeamQueries
import guide.puff.mobile.shared.db.CapturedMediaQueries
import guide.puff.mobile.shared.db.LocalOutboxQueries
import guide.puff.mobile.shared.db.MapMarkerMediaQueries
import guide.puff.mobile.shared.db.MapMarkerQueries
import guide.puff.mobile.shared.db.MapMarkerResourceQueries
import guide.puff.mobile.shared.db.MapRegionQueries
import guide.puff.mobile.shared.db.OfflineMapDownloadQueries
import guide.puff.mobile.shared.db.PuffDatabase
import guide.puff.mobile.shared.db.SyncCursorQueries
import guide.puff.mobile.shared.db.TeamMemberQueries
import guide.puff.mobile.shared.db.TeamQueries
import guide.puff.mobile.shared.db.UserProfileQueries
import kotlin.reflect.KClass

/**
 * TransacterImpl(driver) supplies the transaction support. Each query property below is built
 * once, when the object is constructed, and is kept for the life of this instance.
 */
internal class PuffDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), PuffDatabase {
  /**
   * Every query object receives the constructor's driver, not a copy. Statements sent through
   * different query objects inside one transaction of this instance therefore share its
   * transacter.
   */
  public override val activeTeamQueries: ActiveTeamQueries = ActiveTeamQueries(driver)

  public override val capturedMediaQueries: CapturedMediaQueries = CapturedMediaQueries(driver)

  public override val localOutboxQueries: LocalOutboxQueries = LocalOutboxQueries(driver)

  public override val mapMarkerQueries: MapMarkerQueries = MapMarkerQueries(driver)

  public override val mapMarkerMediaQueries: MapMarkerMediaQueries = MapMarkerMediaQueries(driver)

  public override val mapMarkerResourceQueries: MapMarkerResourceQueries =
      MapMarkerResourceQueries(driver)

  public override val mapRegionQueries: MapRegionQueries = MapRegionQueries(driver)

  public override val offlineMapDownloadQueries: OfflineMapDownloadQueries =
      OfflineMapDownloadQueries(driver)

  public override val syncCursorQueries: SyncCursorQueries = SyncCursorQueries(driver)

  public override val teamQueries: TeamQueries = TeamQueries(driver)

  public override val teamMemberQueries: TeamMemberQueries = TeamMemberQueries(driver)

  public override val userProfileQueries: UserProfileQueries = UserProfileQueries(driver)

  /**
   * create and migrate both act on the driver passed to them, not on any PuffDatabaseImpl
   * instance. That lets the schema run before a database object exists.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // This getter returns the constant 1 on every read. It is the newVersion counterpart that
    // migrate is compared against.
    public override val version: Long
      get() = 1

    // Statements run in the order written, each with a null identifier and zero bound parameters.
    // None uses IF NOT EXISTS, so running create on a database that already holds any of these
    // tables fails at that statement.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // trimMargin removes everything up to and including each leading '|'. The inline "--"
      // remarks in later tables are therefore sent as part of the SQL, which ignores them.
      // activeTeam's INTEGER PRIMARY KEY is the rowid alias, and teamId may be NULL.
      driver.execute(null, """
          |CREATE TABLE activeTeam (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    teamId TEXT
          |)
          """.trimMargin(), 0)
      // status is plain TEXT with no CHECK constraint, so the database itself accepts any string
      // there. The two indexes on markerId and status are created at the end of create.
      driver.execute(null, """
          |CREATE TABLE capturedMedia (
          |    id TEXT NOT NULL PRIMARY KEY,      -- client-generated draft id (randomUuid()), НЕ media_id
          |    filePath TEXT NOT NULL,            -- путь к уже сжатому JPEG в приватном хранилище (AppFileStore)
          |    mimeType TEXT NOT NULL,
          |    sizeBytes INTEGER NOT NULL,        -- финальный (пост-компрессия) размер — то же значение уходит в UploadSessionRequest
          |    markerId TEXT,                     -- NULL, пока точка ещё не создана (camera-FAB → форма новой точки)
          |    position INTEGER NOT NULL DEFAULT 0, -- слот в общем списке фото точки — известен только после attachToMarker
          |    status TEXT NOT NULL DEFAULT 'PENDING_UPLOAD', -- 'PENDING_UPLOAD' | 'UPLOADED' | 'FAILED'
          |    serverMediaId TEXT,                -- заполняется только вместе с переходом в UPLOADED
          |    attemptCount INTEGER NOT NULL DEFAULT 0,
          |    lastError TEXT,
          |    createdAt TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Because of AUTOINCREMENT, opSeq values only increase and are not reused after rows are
      // deleted. id has no UNIQUE constraint, so the same id can appear in several rows.
      driver.execute(null, """
          |CREATE TABLE localOutbox (
          |    opSeq INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    id TEXT NOT NULL,
          |    entityType TEXT NOT NULL,
          |    entityId TEXT NOT NULL,
          |    changeType TEXT NOT NULL,
          |    baseServerVersion INTEGER,
          |    payloadJson TEXT,
          |    batchIdempotencyKey TEXT,
          |    createdAt TEXT NOT NULL,
          |    attemptCount INTEGER NOT NULL DEFAULT 0,
          |    lastError TEXT
          |)
          """.trimMargin(), 0)
      // lat, lon and geometryJson are all nullable, and nothing here requires a marker to carry a
      // location. teamId links to team only by value, since no foreign key is declared.
      driver.execute(null, """
          |CREATE TABLE mapMarker (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    kind TEXT NOT NULL,
          |    -- Nullable: локально созданная офлайн точка ещё не знает свой ownerId с сервера
          |    -- (сервер выставляет его сам из JWT-принципала при push) — не используется для
          |    -- отображения/фильтрации в текущем UI, только зеркалирует поле сервера, когда оно известно.
          |    ownerId TEXT,
          |    lat REAL,
          |    lon REAL,
          |    geometryJson TEXT,
          |    title TEXT,
          |    note TEXT,
          |    visibility TEXT NOT NULL,
          |    activity TEXT,
          |    district TEXT,
          |    nearestSettlement TEXT,
          |    eventAt TEXT,
          |    weatherSnapshotJson TEXT,
          |    teamId TEXT,
          |    serverVersion INTEGER,
          |    updatedAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // position is NOT NULL with no default, so every insert must supply it.
      // capturedMedia.position, by contrast, falls back to 0.
      driver.execute(null, """
          |CREATE TABLE mapMarkerMedia (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    markerId TEXT NOT NULL,
          |    mediaId TEXT NOT NULL,
          |    position INTEGER NOT NULL,
          |    downloadUrl TEXT,
          |    serverVersion INTEGER,
          |    updatedAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // harvested is stored as INTEGER NOT NULL because SQLite has no boolean type. quantity is
      // likewise required on every insert.
      driver.execute(null, """
          |CREATE TABLE mapMarkerResource (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    markerId TEXT NOT NULL,
          |    species TEXT NOT NULL,
          |    quantity INTEGER NOT NULL,
          |    age TEXT,
          |    sex TEXT,
          |    harvested INTEGER NOT NULL,
          |    gameCategory TEXT,
          |    serverVersion INTEGER,
          |    updatedAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Rows are keyed by code, so a second insert with the same code conflicts. version is kept
      // as TEXT rather than a number.
      driver.execute(null, """
          |CREATE TABLE mapRegion (
          |    code TEXT NOT NULL PRIMARY KEY,
          |    nameRu TEXT NOT NULL,
          |    version TEXT NOT NULL,
          |    sizeBytes INTEGER NOT NULL,
          |    pmtilesUrl TEXT
          |)
          """.trimMargin(), 0)
      // regionCode as the primary key allows at most one stored download per region. It matches
      // mapRegion.code by value only, with no foreign key.
      driver.execute(null, """
          |CREATE TABLE offlineMapDownload (
          |    regionCode TEXT NOT NULL PRIMARY KEY,
          |    fileVersion TEXT NOT NULL,
          |    filePath TEXT NOT NULL,
          |    downloadedAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // lastServerSeq is NOT NULL with no default, so creating the cursor row requires a starting
      // value.
      driver.execute(null, """
          |CREATE TABLE syncCursor (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    lastServerSeq INTEGER NOT NULL,
          |    -- ISO-8601, момент последнего успешно завершённого pull()/bootstrap() (не push — push сам
          |    -- заканчивается pull()'ом, см. SyncEngine.push()). Показывается в UI (карта, нижняя подпись).
          |    lastSyncedAt TEXT
          |)
          """.trimMargin(), 0)
      // isDefault is an INTEGER used as a flag. Like the other tables, team has no foreign keys,
      // so teamMember rows are not tied to it by the database.
      driver.execute(null, """
          |CREATE TABLE team (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    ownerId TEXT NOT NULL,
          |    memberCount INTEGER NOT NULL,
          |    role TEXT NOT NULL,
          |    createdAt TEXT NOT NULL,
          |    isDefault INTEGER NOT NULL,
          |    -- Порядок, в котором сервер вернул команду в GET /teams (joined_at ASC,
          |    -- TeamRepository.listMembershipsForUser) — явная колонка, а не порядок физических строк
          |    -- SQLite, чтобы default/fallback-логика (§2.12.2/2.12.5) не зависела от хрупкого инварианта.
          |    position INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The composite key (teamId, userId) allows one row per member of each team. Inserting the
      // same pair again conflicts unless the query uses a replace form.
      driver.execute(null, """
          |CREATE TABLE teamMember (
          |    teamId TEXT NOT NULL,
          |    userId TEXT NOT NULL,
          |    email TEXT NOT NULL,
          |    displayName TEXT,
          |    role TEXT NOT NULL,
          |    joinedAt TEXT NOT NULL,
          |    PRIMARY KEY (teamId, userId)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE userProfile (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    email TEXT NOT NULL,
          |    displayName TEXT,
          |    updatedAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Indexes come after all tables because each one needs its table to exist already.
      driver.execute(null, "CREATE INDEX capturedMedia_markerId ON capturedMedia(markerId)", 0)
      driver.execute(null, "CREATE INDEX capturedMedia_status ON capturedMedia(status)", 0)
      driver.execute(null, "CREATE INDEX mapMarkerMedia_markerId ON mapMarkerMedia(markerId)", 0)
      driver.execute(null, "CREATE INDEX mapMarkerResource_markerId ON mapMarkerResource(markerId)",
          0)
      // Every statement above has already run, so the result is returned as an immediate Value
      // wrapping Unit.
      return QueryResult.Unit
    }

    // This runs no statements and returns QueryResult.Unit for any oldVersion, newVersion and
    // callbacks passed in.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

/**
 * Returns the shared Schema object, so callers can reach create and version through
 * PuffDatabase::class.
 */
public val KClass<PuffDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = PuffDatabaseImpl.Schema

/**
 * Each call builds a separate PuffDatabaseImpl with its own query objects on the given driver. It
 * does not run Schema.create.
 */
public fun KClass<PuffDatabase>.newInstance(driver: SqlDriver): PuffDatabase =
    PuffDatabaseImpl(driver)
