/*
 * Immutable species record under a markerId; quantity and harvested are required Long values,
 * while age, sex and gameCategory may be null.
 */
package guide.puff.mobile.shared.db

data class MapMarkerResource(
    val id: String,
    val markerId: String,
    val species: String,
    val quantity: Long,
    val age: String?,
    val sex: String?,
    val harvested: Long,
    val gameCategory: String?,
    val serverVersion: Long?,
    val updatedAt: String,
)
