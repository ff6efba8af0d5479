/*
 * Pairs a species name with its category key as a data value.
 */
package guide.puff.mobile.shared.markers

data class GameSpeciesOption(
    val species: String,
    val category: String
)
