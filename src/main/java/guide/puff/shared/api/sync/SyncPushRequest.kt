/*
 * Serializable body for pushing a device's sync operations, with JSON keys device_id and
 * client_time mapped to camelCase properties.
 */
package guide.puff.shared.api.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncPushRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("client_time") val clientTime: String,
    val operations: List<SyncOperationDto>,
)
