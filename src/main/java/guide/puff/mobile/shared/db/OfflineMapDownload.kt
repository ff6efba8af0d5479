/*
 * Holds one record of a downloaded map file for a region.
 */
package guide.puff.mobile.shared.db

public data class OfflineMapDownload(
    public val regionCode: String,
    public val fileVersion: String,
    public val filePath: String,
    public val downloadedAt: String,
)
