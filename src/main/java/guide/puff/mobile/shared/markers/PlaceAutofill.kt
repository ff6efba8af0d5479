/*
 * Carries a district and nearest settlement, either of which may be null.
 */
package guide.puff.mobile.shared.markers

data class PlaceAutofill(
    val district: String?,
    val nearestSettlement: String?,
)
