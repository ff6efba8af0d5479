/*
 * Declares the database entry point: one query group per table, transactions through Transacter,
 * and a companion that supplies the schema and builds an instance from a driver.
 */
package guide.puff.mobile.shared.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import guide.puff.mobile.shared.db.shared.schema
import guide.puff.mobile.shared.db.shared.newInstance

public interface PuffDatabase : Transacter {
  public val activeTeamQueries: ActiveTeamQueries

  public val capturedMediaQueries: CapturedMediaQueries

  public val localOutboxQueries: LocalOutboxQueries

  public val mapMarkerMediaQueries: MapMarkerMediaQueries

  public val mapMarkerQueries: MapMarkerQueries

  public val mapMarkerResourceQueries: MapMarkerResourceQueries

  public val mapRegionQueries: MapRegionQueries

  public val offlineMapDownloadQueries: OfflineMapDownloadQueries

  public val syncCursorQueries: SyncCursorQueries

  public val teamMemberQueries: TeamMemberQueries

  public val teamQueries: TeamQueries

  public val userProfileQueries: UserProfileQueries

  public companion object {
    /**
     * Delegates to the schema extension imported from the shared subpackage, and the getter runs
     * on each access.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = PuffDatabase::class.schema

    /**
     * Lets callers write PuffDatabase(driver), delegating to the imported newInstance extension.
     */
    public operator fun invoke(driver: SqlDriver): PuffDatabase =
        PuffDatabase::class.newInstance(driver)
  }
}
