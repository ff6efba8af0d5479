/*
 * A serializable record of one change entry, with a sequence number, entity identity, change type,
 * version, timestamp and payload, read from snake_case JSON keys.
 */
package guide.puff.shared.api.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The payload stays an untyped JsonElement that may be null, so turning it into a concrete type is
 * left to the caller.
 */
@Serializable
data class SyncChangeDto(
    @SerialName("server_seq") val serverSeq: Long,
    @SerialName("entity_type") val entityType: String,
    @SerialName("entity_id") val entityId: String,
    @SerialName("change_type") val changeType: String,
    @SerialName("server_version") val serverVersion: Long,
    @SerialName("updated_at") val updatedAt: String,
    val payload: JsonElement?,
)
