package guide.puff.mobile.shared.markers

import guide.puff.shared.model.Visibility

/**
 * Data snapshot for the marker edit form.
 */
data class MarkerEditData(
    val id: String,
    val title: String?,
    val lat: Double?,
    val lon: Double?,
    val visibility: Visibility,
    val activity: String?,
    val resources: List<MarkerResourceInput>,
    val media: List<MarkerMediaRef> = emptyList(),
    val pendingMedia: List<PendingCapturedMediaRef> = emptyList(),
    val details: MarkerDetailsInput = MarkerDetailsInput(),
    val isOwn: Boolean = true,
    val authorName: String? = null,
)
