/*
 * Creates random UUID strings and ISO-8601 UTC timestamps of the current instant.
 */
package guide.puff.mobile.shared

import java.time.Instant
import java.util.UUID

fun randomUuid(): String = UUID.randomUUID().toString()
fun currentIsoTimestamp(): String = Instant.now().toString()
