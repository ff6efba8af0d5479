/*
 * Carries a user profile's sync data as JSON.
 */
package guide.puff.shared.api.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * updated_at is required; a missing display_name decodes as null.
 */
@Serializable
data class UserProfileSyncPayload(
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("updated_at") val updatedAt: String,
)
