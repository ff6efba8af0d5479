/*
 * Three visibility levels, private, team and public, each serialized under its lowercase name.
 */
package guide.puff.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Visibility {
    @SerialName("private")
    PRIVATE,

    @SerialName("team")
    TEAM,

    @SerialName("public")
    PUBLIC,
}
