/*
 * Models one sync change operation in JSON, mapping snake_case wire names onto Kotlin properties
 * through kotlinx.serialization.
 */
package guide.puff.shared.api.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The base version, payload and updated_at fields default to null, so JSON that omits them still
 * decodes.
 */
@Serializable
data class SyncOperationDto(
    @SerialName("op_seq") val opSeq: Int,
    @SerialName("entity_type") val entityType: String,
    @SerialName("entity_id") val entityId: String,
    @SerialName("change_type") val changeType: String,
    @SerialName("base_server_version") val baseServerVersion: Long? = null,
    val payload: JsonElement? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
