/*
 * Holds a list of marker summaries and an optional next_cursor, which decodes to null when the key
 * is absent.
 */
package guide.puff.shared.api.markers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MarkerListResponse(
    val markers: List<MarkerSummaryDto>,
    @SerialName("next_cursor")
    val nextCursor: String? = null
)
