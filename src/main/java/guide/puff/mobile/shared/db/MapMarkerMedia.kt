/*
 * Immutable record pairing markerId with mediaId and a Long position; downloadUrl may be null.
 */
package guide.puff.mobile.shared.db

data class MapMarkerMedia(
    val id: String,
    val markerId: String,
    val mediaId: String,
    val position: Long,
    val downloadUrl: String?,
    val serverVersion: Long?,
    val updatedAt: String,
)
