/*
 * Holds one species entry for a marker; quantity defaults to 1, and id, age and sex may be null.
 */
package guide.puff.mobile.shared.markers

data class MarkerResourceInput(
    val id: String? = null,
    val species: String,
    val quantity: Int = 1,
    val age: String? = null,
    val sex: String? = null,
)
