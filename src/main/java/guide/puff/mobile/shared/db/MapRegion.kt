/*
 * Holds one map region row: catalog metadata plus an optional tile URL.
 */
package guide.puff.mobile.shared.db

public data class MapRegion(
    public val code: String,
    public val nameRu: String,
    public val version: String,
    public val sizeBytes: Long,
    public val pmtilesUrl: String?,
)
