/*
 * Carries one result row: an id, an update timestamp, and nullable descriptive columns.
 */
package guide.puff.mobile.shared.db

data class SelectFiltered (
  val id: String,
  val title: String?,
  val lat: Double?,
  val lon: Double?,
  val activity: String?,
  val updatedAt: String,
  val fallbackSpecies: String?
)
