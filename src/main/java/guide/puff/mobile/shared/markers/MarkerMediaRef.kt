package guide.puff.mobile.shared.markers

/**
 * A single media item attached to a marker.
 */
data class MarkerMediaRef(
    val id: String,
    val mediaId: String,
    val downloadUrl: String?,
)
