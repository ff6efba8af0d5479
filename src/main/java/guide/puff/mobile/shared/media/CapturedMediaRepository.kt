/*
 * Keeps captured images in a local queue, uploads them in batches and links uploaded media to map
 * markers through outbox operations. enqueueCapture stores the bytes in the file store and inserts
 * a row. attachToMarker either links an already uploaded draft at once or records the marker and
 * position on the row. uploadPending then sends each pending row and either stores the server id
 * or, when a marker is set, writes the link and removes the row and its file. Failures count
 * attempts until shouldGiveUp marks the row failed, and writeMarkerMediaLink is shared by both
 * linking paths.
 */
package guide.puff.mobile.shared.media

import guide.puff.mobile.shared.currentIsoTimestamp
import guide.puff.mobile.shared.db.CapturedMedia
import guide.puff.mobile.shared.db.PuffDatabase
import guide.puff.mobile.shared.net.SyncHttpException
import guide.puff.mobile.shared.randomUuid
import guide.puff.shared.api.sync.MapMarkerMediaPayload
import guide.puff.shared.api.sync.MediaAssetPayload
import java.io.FileNotFoundException
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

class CapturedMediaRepository(
    private val database: PuffDatabase,
    private val mediaApi: MediaApi,
    private val fileStore: AppFileStore,
) {
    private val json = Json { ignoreUnknownKeys = true }

    @Throws(FileNotFoundException::class)
    fun enqueueCapture(bytes: ByteArray, mimeType: String): String {
        val id = randomUuid()
        val now = currentIsoTimestamp()
        // The file always gets a .jpg name under pending_media, whatever mimeType says; the
        // returned path is what later steps read and delete.
        val filePath = fileStore.writeBytes("pending_media/$id.jpg", bytes)
        // The same timestamp is passed for both timestamp arguments.
        database.capturedMediaQueries.insert(
            id,
            filePath,
            mimeType,
            bytes.size.toLong(),
            now,
            now,
        )
        return id
    }

    fun attachToMarker(draftIds: List<String>, markerId: String, ownerId: String?, startPosition: Int) {
        draftIds.forEachIndexed { index, id ->
            val draft = database.capturedMediaQueries.selectById(id).executeAsOneOrNull() ?: return@forEachIndexed
            // Positions run on from startPosition in list order, so startPosition 2 with three ids
            // gives 2, 3 and 4. An id with no row still uses up its index.
            val position = startPosition + index
            val serverMediaId = draft.serverMediaId
            // An uploaded draft with a server id is linked now, and its row and file are dropped.
            // Any other draft keeps the marker and position so that uploadPending links it after
            // the upload.
            if (draft.status == STATUS_UPLOADED && serverMediaId != null) {
                writeMarkerMediaLink(
                    markerId = markerId,
                    ownerId = ownerId,
                    mediaId = serverMediaId,
                    mimeType = draft.mimeType,
                    sizeBytes = draft.sizeBytes,
                    position = position,
                )
                fileStore.delete(draft.filePath)
                database.capturedMediaQueries.deleteById(id)
            } else {
                database.capturedMediaQueries.attachToMarker(
                    markerId,
                    position.toLong(),
                    currentIsoTimestamp(),
                    id,
                )
            }
        }
    }

    suspend fun uploadPending() {
        // At most UPLOAD_BATCH_LIMIT (20) rows are handled per call; the rest wait for a later
        // call.
        val pending = database.capturedMediaQueries.selectPendingUpload(UPLOAD_BATCH_LIMIT).executeAsList()
        for (draft in pending) {
            try {
                val bytes = fileStore.readBytes(draft.filePath)
                // The session supplies both the upload URL and the server media id that is used
                // for linking.
                val session = mediaApi.createUploadSession(draft.mimeType, draft.sizeBytes)
                mediaApi.uploadBytes(session.uploadUrl, draft.mimeType, bytes)
                val markerId = draft.markerId
                // With no marker, the row keeps the server id, so a later attachToMarker can link
                // it directly.
                if (markerId == null) {
                    database.capturedMediaQueries.markUploaded(
                        session.mediaId,
                        currentIsoTimestamp(),
                        draft.id,
                    )
                } else {
                    // This is null when there is no current profile, and it feeds the storage key.
                    val ownerId = database.userProfileQueries.selectCurrent().executeAsOneOrNull()?.id
                    // The link writes and the row delete commit together; the file is deleted only
                    // after the transaction.
                    database.transaction {
                        writeMarkerMediaLink(
                            markerId = markerId,
                            ownerId = ownerId,
                            mediaId = session.mediaId,
                            mimeType = draft.mimeType,
                            sizeBytes = draft.sizeBytes,
                            position = draft.position.toInt(),
                        )
                        database.capturedMediaQueries.deleteById(draft.id)
                    }
                    fileStore.delete(draft.filePath)
                }
            } catch (error: SyncHttpException) {
                // Client errors (except rate limiting) are permanent failures.
                if (error.statusCode in 400..499 && error.statusCode != 429 || shouldGiveUp(draft)) {
                    database.capturedMediaQueries.markFailed(
                        "HTTP ${error.statusCode}",
                        currentIsoTimestamp(),
                        draft.id,
                    )
                } else {
                    database.capturedMediaQueries.incrementAttempts(
                        error.message,
                        currentIsoTimestamp(),
                        draft.id,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (shouldGiveUp(draft)) {
                    database.capturedMediaQueries.markFailed(
                        error.message,
                        currentIsoTimestamp(),
                        draft.id,
                    )
                } else {
                    database.capturedMediaQueries.incrementAttempts(
                        error.message,
                        currentIsoTimestamp(),
                        draft.id,
                    )
                }
            }
        }
    }

    fun retryFailedUploads() {
        // Takes only the current timestamp; which rows change is left to the query.
        database.capturedMediaQueries.resetFailedForRetry(currentIsoTimestamp())
    }

    // Stops retrying after too many attempts or once the capture is too old.
    private fun shouldGiveUp(draft: CapturedMedia): Boolean {
        // The +1 counts the failure being handled: with 29 earlier attempts, this is the 30th and
        // gives up. Age is measured from createdAt, which must parse as an ISO instant.
        return draft.attemptCount + 1 >= MAX_UPLOAD_ATTEMPTS ||
            Duration.between(
                Instant.parse(draft.createdAt),
                Instant.now(),
            ) >= MAX_UPLOAD_AGE
    }

    /**
     * Touches only captured media rows for the marker and their files, deleting each file before
     * its row.
     */
    fun deleteAllForMarker(markerId: String) {
        database.capturedMediaQueries.selectByMarkerId(markerId).executeAsList().forEach { draft ->
            fileStore.delete(draft.filePath)
            database.capturedMediaQueries.deleteById(draft.id)
        }
    }

    /**
     * Queues a media_asset upsert keyed by mediaId and a map_marker_media upsert keyed by a fresh
     * relation id, and writes the relation locally in between. Each call generates a new relation
     * id.
     */
    private fun writeMarkerMediaLink(
        markerId: String,
        ownerId: String?,
        mediaId: String,
        mimeType: String,
        sizeBytes: Long,
        position: Int,
    ) {
        val now = currentIsoTimestamp()
        database.localOutboxQueries.insertOp(
            randomUuid(),
            "media_asset",
            mediaId,
            "upsert",
            null,
            json.encodeToString(
                MediaAssetPayload(
                    mimeType = mimeType,
                    sizeBytes = sizeBytes,
                    uploadStatus = "uploaded",
                    storageKey = "media/$ownerId/$mediaId",
                    updatedAt = now,
                ),
            ),
            now,
        )

        val relationId = randomUuid()
        val relationPayload = MapMarkerMediaPayload(
            markerId,
            mediaId,
            position,
            now,
        )
        database.mapMarkerMediaQueries.upsertFull(
            relationId,
            markerId,
            mediaId,
            position.toLong(),
            null,
            null,
            now,
        )
        database.localOutboxQueries.insertOp(
            randomUuid(),
            "map_marker_media",
            relationId,
            "upsert",
            null,
            json.encodeToString(relationPayload),
            now,
        )
    }

    companion object {
        /**
         * These limits are read by shouldGiveUp, uploadPending and attachToMarker.
         */
        private val MAX_UPLOAD_AGE: Duration = Duration.ofDays(14)
        private const val MAX_UPLOAD_ATTEMPTS = 30
        private const val UPLOAD_BATCH_LIMIT = 20L
        private const val STATUS_UPLOADED = "UPLOADED"
    }
}
