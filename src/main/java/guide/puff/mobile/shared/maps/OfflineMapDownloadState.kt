/*
 * Immutable value recording one region's saved map file: code, version, path and time, all
 * strings.
 */
package guide.puff.mobile.shared.maps

data class OfflineMapDownloadState(
    val regionCode: String,
    val fileVersion: String,
    val filePath: String,
    val downloadedAt: String,
)
