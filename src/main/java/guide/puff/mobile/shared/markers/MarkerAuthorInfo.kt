/*
 * Holds a marker author's name and creation time, both optional strings.
 */
package guide.puff.mobile.shared.markers

data class MarkerAuthorInfo(
    val name: String?,
    val createdAt: String?,
)
