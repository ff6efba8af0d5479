/*
 * One local outbox row: sequence number, id, entity type and id, change type, optional base
 * version, payload and idempotency key, attempts.
 */
package guide.puff.mobile.shared.db

data class LocalOutbox(
  val opSeq: Long,
  val id: String,
  val entityType: String,
  val entityId: String,
  val changeType: String,
  val baseServerVersion: Long?,
  val payloadJson: String?,
  val batchIdempotencyKey: String?,
  val createdAt: String,
  val attemptCount: Long,
  val lastError: String?
)
