/*
 * Keeps the stored user profile in step with the remote API. Reads come from the database as a
 * flow, while writes go to the API first and then save the reply. Display-name updates retry once
 * after a fixed pause on any exception; password changes do the same except that HTTP errors below
 * 500 are rethrown at once.
 */
package guide.puff.mobile.shared.user

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import guide.puff.mobile.shared.auth.TokenManager
import guide.puff.mobile.shared.db.PuffDatabase
import guide.puff.mobile.shared.db.UserProfile
import guide.puff.mobile.shared.net.SyncHttpException
import guide.puff.shared.api.auth.ChangePasswordRequest
import guide.puff.shared.api.user.PatchUserProfileRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow

class UserProfileRepository(
    private val database: PuffDatabase,
    private val userApi: UserApi,
    private val tokenManager: TokenManager,
) {
    fun observeCurrent(): Flow<UserProfile?> {
        // Emits null when no current row exists, and re-emits whenever the queried table changes.
        return database.userProfileQueries.selectCurrent().asFlow().mapToOneOrNull(Dispatchers.Default)
    }

    suspend fun updateDisplayName(displayName: String?) {
        val response = try {
            userApi.patchMe(PatchUserProfileRequest(displayName = displayName))
        } catch (error: Exception) {
            delay(RETRY_DELAY_MS)
            // A second failure propagates uncaught, so the database is left untouched.
            userApi.patchMe(PatchUserProfileRequest(displayName = displayName))
        }

        // Stores the server's returned values and id rather than the argument, so the local row
        // mirrors what the server kept.
        database.userProfileQueries.updateDisplayName(
            displayName = response.displayName,
            updatedAt = response.updatedAt,
            id = response.id,
        )
    }

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        val request = ChangePasswordRequest(
            oldPassword = oldPassword,
            newPassword = newPassword,
        )

        // Client errors (status below 500) are rethrown; anything else is retried once.
        val response = try {
            userApi.changePassword(request)
        } catch (error: SyncHttpException) {
            if (error.statusCode < 500) throw error

            delay(RETRY_DELAY_MS)
            userApi.changePassword(request)
        } catch (error: Exception) {
            delay(RETRY_DELAY_MS)
            userApi.changePassword(request)
        }

        // Reached only after one of the calls succeeds, so tokens are never replaced after a
        // failure.
        tokenManager.applyExternalTokens(response)
    }

    private companion object {
        const val RETRY_DELAY_MS = 500L
    }
}
