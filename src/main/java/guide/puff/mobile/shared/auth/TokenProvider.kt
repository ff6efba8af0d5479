package guide.puff.mobile.shared.auth

/** Supplies the current access token and can refresh it on demand. */
interface TokenProvider {
    /**
     * Both may return null, so callers must handle a missing token.
     */
    suspend fun currentAccessToken(): String?
    suspend fun refreshAndGetAccessToken(): String?
}
