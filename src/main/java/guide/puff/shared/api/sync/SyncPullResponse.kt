/*
 * Decodes one page of sync changes, plus a has_more flag and the server's new last sequence value.
 */
package guide.puff.shared.api.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncPullResponse(
    val changes: List<SyncChangeDto>,
    @SerialName("has_more") val hasMore: Boolean,
    @SerialName("new_last_server_seq") val newLastServerSeq: Long,
)
