/*
 * A serializable record that pairs an entity's server payload and server version with a reason
 * string, read from snake_case JSON keys.
 */
package guide.puff.shared.api.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * serverPayload is a raw, nullable JsonElement, and the reason stays plain text.
 */
@Serializable
data class SyncConflictDto(
    @SerialName("entity_type") val entityType: String,
    @SerialName("entity_id") val entityId: String,
    @SerialName("server_payload") val serverPayload: JsonElement?,
    @SerialName("server_version") val serverVersion: Long,
    val reason: String,
)
