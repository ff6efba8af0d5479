/*
 * Value record for one entity conflict; the server payload JSON may be null.
 */
package guide.puff.mobile.shared.sync

data class SyncConflict(
    val entityType: String,
    val entityId: String,
    val serverVersion: Long,
    val serverPayloadJson: String?,
    val reason: String,
)
