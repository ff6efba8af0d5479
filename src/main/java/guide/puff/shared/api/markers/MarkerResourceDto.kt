/*
 * Serializable record of species, quantity and harvest state; three properties are read from and
 * written to snake_case JSON keys via SerialName.
 */
package guide.puff.shared.api.markers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, species, quantity, harvested, server_version and updated_at are
 * present; age, sex and game_category default to null.
 */
@Serializable
data class MarkerResourceDto(
    val id: String,
    val species: String,
    val quantity: Int,
    val age: String? = null,
    val sex: String? = null,
    val harvested: Boolean,
    @SerialName("game_category") val gameCategory: String? = null,
    @SerialName("server_version") val serverVersion: Long,
    @SerialName("updated_at") val updatedAt: String,
)
