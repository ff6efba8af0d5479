package guide.puff.mobile.shared.markers

/**
 * Flat display model for a marker.
 */
data class MarkerListItem(
    val id: String,
    val title: String?,
    val fallbackSpecies: String?,
    val lat: Double?,
    val lon: Double?,
    val pendingSync: Boolean,
    val activity: String? = null,
)
