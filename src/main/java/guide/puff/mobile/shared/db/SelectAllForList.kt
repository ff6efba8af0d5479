/*
 * Row shape for a list query, where id and updatedAt are non-null and every other column is
 * nullable.
 */
package guide.puff.mobile.shared.db

public data class SelectAllForList(
    public val id: String,
    public val title: String?,
    public val lat: Double?,
    public val lon: Double?,
    public val activity: String?,
    public val updatedAt: String,
    public val fallbackSpecies: String?,
)
