/*
 * One captured media row: file path, MIME type, size, optional marker, position, status, server
 * media id, attempts, last error and timestamps.
 */
package guide.puff.mobile.shared.db

data class CapturedMedia(
  val id: String,
  val filePath: String,
  val mimeType: String,
  val sizeBytes: Long,
  val markerId: String?,
  val position: Long,
  val status: String,
  val serverMediaId: String?,
  val attemptCount: Long,
  val lastError: String?,
  val createdAt: String,
  val updatedAt: String
)
