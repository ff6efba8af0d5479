/*
 * Immutable record of one map marker; only id, kind, visibility and updatedAt are non-null.
 */
package guide.puff.mobile.shared.db

/**
 * Data-class equality compares every field, including updatedAt and serverVersion.
 */
data class MapMarker(
    val id: String,
    val kind: String,
    val ownerId: String?,
    val lat: Double?,
    val lon: Double?,
    val geometryJson: String?,
    val title: String?,
    val note: String?,
    val visibility: String,
    val activity: String?,
    val district: String?,
    val nearestSettlement: String?,
    val eventAt: String?,
    val weatherSnapshotJson: String?,
    val teamId: String?,
    val serverVersion: Long?,
    val updatedAt: String,
)
