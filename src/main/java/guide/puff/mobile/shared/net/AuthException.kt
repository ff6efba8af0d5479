package guide.puff.mobile.shared.net

/**
 * Auth-domain failure raised by [requireAuthSuccess], carrying the backend's
 * problem `detail` when one is present.
 */
class AuthException(message: String) : Exception(message)
