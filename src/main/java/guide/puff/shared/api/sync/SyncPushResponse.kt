/*
 * Serializable push reply holding an applied count, a list of conflicts and a Long read from the
 * new_last_server_seq JSON key.
 */
package guide.puff.shared.api.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncPushResponse(
    val applied: Int,
    val conflicts: List<SyncConflictDto>,
    @SerialName("new_last_server_seq") val newLastServerSeq: Long,
)
