/*
 * Optional marker detail fields, all null by default, covering place, weather and a note.
 */
package guide.puff.mobile.shared.markers

data class MarkerDetailsInput(
    val eventAt: String? = null,
    val district: String? = null,
    val nearestSettlement: String? = null,
    val weatherSummary: String? = null,
    val weatherRawJson: String? = null,
    val note: String? = null,
)
