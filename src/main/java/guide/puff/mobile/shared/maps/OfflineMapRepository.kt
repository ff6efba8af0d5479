/*
 * Reads and writes the rows that record which offline map regions have been downloaded, exposing
 * them as OfflineMapDownloadState values. The observe methods turn SQLDelight queries into Flows
 * that re-run when the query result changes. They map rows on Dispatchers.Default, copying each
 * field one for one. The write methods run the query directly on the calling thread.
 */
package guide.puff.mobile.shared.maps

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import guide.puff.mobile.shared.db.PuffDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class OfflineMapRepository(private val database: PuffDatabase) {
    /**
     * Emits null while no row exists for the region code, then a fresh state whenever that row
     * changes.
     */
    fun observeDownload(regionCode: String): Flow<OfflineMapDownloadState?> {
        return database.offlineMapDownloadQueries
            .selectByRegionCode(regionCode)
            .asFlow()
            .mapToOneOrNull(Dispatchers.Default)
            .map { row ->
                row?.let {
                    OfflineMapDownloadState(
                        regionCode = it.regionCode,
                        fileVersion = it.fileVersion,
                        filePath = it.filePath,
                        downloadedAt = it.downloadedAt,
                    )
                }
            }
    }

    /**
     * Emits an empty list when nothing is recorded, and a full new list on every change.
     */
    fun observeAllDownloads(): Flow<List<OfflineMapDownloadState>> {
        return database.offlineMapDownloadQueries
            .selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.map {
                    OfflineMapDownloadState(
                        regionCode = it.regionCode,
                        fileVersion = it.fileVersion,
                        filePath = it.filePath,
                        downloadedAt = it.downloadedAt,
                    )
                }
            }
    }

    /**
     * Passes region code, version, path and the downloadedAt string to upsertFull in that order.
     */
    fun markDownloaded(
        regionCode: String,
        fileVersion: String,
        filePath: String,
        downloadedAt: String,
    ) {
        database.offlineMapDownloadQueries.upsertFull(
            regionCode,
            fileVersion,
            filePath,
            downloadedAt,
        )
    }

    /**
     * Deletes only the database row; nothing here touches the file at filePath.
     */
    fun removeDownloadRecord(regionCode: String) {
        database.offlineMapDownloadQueries.deleteByRegionCode(regionCode)
    }
}
