/*
 * Carries one trophy's sync data as JSON with snake_case keys.
 */
package guide.puff.shared.api.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only huntSessionId and updatedAt must be present when decoding; any omitted optional field
 * decodes as null.
 */
@Serializable
data class TrophyPayload(
    @SerialName("hunt_session_id") val huntSessionId: String,
    val species: String? = null,
    val note: String? = null,
    @SerialName("media_id") val mediaId: String? = null,
    @SerialName("updated_at") val updatedAt: String,
)
