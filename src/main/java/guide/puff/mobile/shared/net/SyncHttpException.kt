package guide.puff.mobile.shared.net

/**
 * Non-2xx status from a sync HTTP response, raised by [requireSuccess].
 */
class SyncHttpException(val statusCode: Int) : Exception("Sync HTTP $statusCode")
