/*
 * Keeps the local database in step with the server and tracks sync conflicts for the UI. bootstrap
 * fills every table from the team, marker and user endpoints, and ends by storing a server
 * sequence cursor. pull then uses that cursor to apply incremental changes, and bootstrapOrPull
 * picks between the two by whether that cursor exists. push sends queued outbox operations under
 * an idempotency key, removes the accepted ones, runs pull, and publishes conflicts that
 * resolveKeepMine or resolveTakeServer later clear. Network calls go through withRetry, which
 * retries only rate-limited responses.
 */
package guide.puff.mobile.shared.sync

import guide.puff.mobile.shared.currentIsoTimestamp
import guide.puff.mobile.shared.db.PuffDatabase
import guide.puff.mobile.shared.markers.MarkerApi
import guide.puff.mobile.shared.markers.MarkerAuthorInfo
import guide.puff.mobile.shared.net.SyncHttpException
import guide.puff.mobile.shared.randomUuid
import guide.puff.mobile.shared.team.ActiveTeamRepository
import guide.puff.mobile.shared.team.TeamApi
import guide.puff.mobile.shared.user.UserApi
import guide.puff.shared.api.markers.MarkerDetailDto
import guide.puff.shared.api.markers.MarkerSummaryDto
import guide.puff.shared.api.sync.MapMarkerMediaPayload
import guide.puff.shared.api.sync.MapMarkerPayload
import guide.puff.shared.api.sync.MapMarkerResourcePayload
import guide.puff.shared.api.sync.SyncChangeDto
import guide.puff.shared.api.sync.SyncOperationDto
import guide.puff.shared.api.sync.SyncPushRequest
import guide.puff.shared.api.sync.UserProfileSyncPayload
import guide.puff.shared.api.team.TeamSummaryResponse
import guide.puff.shared.model.Visibility
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * deviceId is sent unchanged in every push request; the other dependencies are used directly by
 * the sync methods below.
 */
class SyncEngine(
    private val database: PuffDatabase,
    private val markerApi: MarkerApi,
    private val teamApi: TeamApi,
    private val userApi: UserApi,
    private val activeTeamRepository: ActiveTeamRepository,
    private val deviceId: String,
) {
    /**
     * ignoreUnknownKeys lets change payloads that carry fields the local payload classes lack
     * still decode instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Holds at most one conflict per entity id in the normal flow: push replaces entries by entity
     * id, both resolve methods drop one id, and clearLocalData empties the list.
     */
    private val _conflicts = MutableStateFlow<List<SyncConflict>>(emptyList())
    val conflicts: StateFlow<List<SyncConflict>> = _conflicts.asStateFlow()

    /**
     * Seeded once at construction from the stored row, so it is null when nothing has synced yet;
     * after that only markSynced changes it.
     */
    private val _lastSyncedAt = MutableStateFlow(
        database.syncCursorQueries.selectLastSyncedAt().executeAsOneOrNull()?.lastSyncedAt,
    )
    val lastSyncedAt: StateFlow<String?> = _lastSyncedAt.asStateFlow()

    /**
     * The database is written before the flow, so observers never see a time that is not yet
     * stored. Only bootstrap and pull call this, and only after all of their pages have been
     * applied.
     */
    private fun markSynced() {
        val value = currentIsoTimestamp()
        database.syncCursorQueries.updateLastSyncedAt(value)
        _lastSyncedAt.value = value
    }

    /**
     * The cursor row is written only at the end of bootstrap and removed by clearLocalData. A
     * missing cursor therefore means a full bootstrap is needed rather than an incremental pull.
     */
    suspend fun bootstrapOrPull() {
        if (database.syncCursorQueries.selectCursor().executeAsOneOrNull() == null) {
            bootstrap()
        } else {
            pull()
        }
    }

    /**
     * Every synced table and the outbox are emptied in one transaction, the cursor included, so
     * the next bootstrapOrPull runs a full bootstrap.
     */
    fun clearLocalData() {
        database.transaction {
            database.mapMarkerQueries.deleteAll()
            database.mapMarkerResourceQueries.deleteAll()
            database.mapMarkerMediaQueries.deleteAll()
            database.capturedMediaQueries.deleteAll()
            database.teamQueries.deleteAll()
            database.teamMemberQueries.deleteAll()
            database.activeTeamQueries.deleteAll()
            database.userProfileQueries.deleteAll()
            database.mapRegionQueries.deleteAll()
            database.localOutboxQueries.deleteAll()
            database.syncCursorQueries.deleteAll()
        }
        _conflicts.value = emptyList()
    }

    /**
     * The team list replaces the stored teams and wipes all members first. Each team's members are
     * then fetched and committed in a separate transaction, so a failure partway leaves only the
     * teams already processed with members.
     */
    suspend fun bootstrap() {
        val teams = withRetry { teamApi.listForUser() }
        database.transaction {
            database.teamMemberQueries.deleteAll()
            upsertTeams(teams)
        }
        for (team in teams) {
            val detail = withRetry { teamApi.get(team.id) }
            database.transaction {
                for (member in detail.members) {
                    database.teamMemberQueries.upsertFull(
                        teamId = team.id,
                        userId = member.userId,
                        email = member.email,
                        displayName = member.displayName,
                        role = member.role.name,
                        joinedAt = member.joinedAt,
                    )
                }
            }
        }
        // The active team is settled before markers are listed, because the marker list and
        // details are requested for that team. activeTeamId may still be null if no team could be
        // chosen.
        activeTeamRepository.initializeFromDefaultIfUnset(teams)
        val activeTeamId = activeTeamRepository.getActiveTeamId()
        // Pages of up to 200 summaries are stored until the server returns no nextCursor.
        var cursor: String? = null
        do {
            val response = withRetry { markerApi.list(activeTeamId = activeTeamId, cursor = cursor, limit = 200) }
            database.transaction {
                for (summary in response.markers) {
                    database.mapMarkerQueries.upsertSummary(
                        id = summary.id,
                        kind = summary.kind,
                        ownerId = summary.ownerId,
                        lat = summary.location?.lat,
                        lon = summary.location?.lon,
                        title = summary.title,
                        visibility = summary.visibility.toDbString(),
                        activity = summary.activity,
                        eventAt = summary.eventAt,
                        teamId = summary.teamId,
                        serverVersion = summary.serverVersion,
                        updatedAt = summary.updatedAt,
                    )
                }
            }
            cursor = response.nextCursor
        } while (cursor != null)
        // Summaries hold only list fields. This loop fetches full detail for every id the local
        // list query returns for the active team, one transaction per marker.
        val markerIds = database.mapMarkerQueries
            .selectAllForList(activeTeamId)
            .executeAsList()
            .map { it.id }
        for (id in markerIds) {
            val detail = withRetry { markerApi.get(id, activeTeamId) }
            database.transaction { applyMarkerDetail(detail) }
        }
        // The profile and lastServerSeq are written together and last. On a first run, any earlier
        // failure leaves no cursor, so the next bootstrapOrPull starts over with bootstrap.
        val me = withRetry { userApi.getMe() }
        database.transaction {
            database.userProfileQueries.upsertFull(
                id = me.id,
                email = me.email,
                displayName = me.displayName,
                updatedAt = me.updatedAt,
            )
            database.syncCursorQueries.upsertCursor(me.lastServerSeq)
        }
        markSynced()
    }

    /**
     * This call is made once, without withRetry. Only media that come back with a download URL are
     * updated, and other columns and media rows are left as they are. The author info is read from
     * the same detail response.
     */
    suspend fun refreshMediaUrls(markerId: String): MarkerAuthorInfo {
        val detail = markerApi.get(markerId, activeTeamRepository.getActiveTeamId())
        database.transaction {
            for (media in detail.media) {
                val url = media.downloadUrl ?: continue
                database.mapMarkerMediaQueries.updateDownloadUrl(
                    id = media.id,
                    download_url = url,
                )
            }
        }
        return MarkerAuthorInfo(name = detail.ownerName, createdAt = detail.createdAt)
    }

    /**
     * Without an active team, nothing is fetched. currentUserId is null when no profile is stored,
     * so the owner filter below then excludes no marker.
     */
    suspend fun refreshActiveTeamMarkers() {
        val teamId = activeTeamRepository.getActiveTeamId() ?: return
        val currentUserId = database.userProfileQueries.selectCurrent()
            .executeAsOneOrNull()
            ?.id

        val markers = mutableListOf<MarkerSummaryDto>()
        // Every listed id counts, the user's own included: a marker pulled from another device
        // has no owner stored, and must not be taken for someone else's missing marker.
        val teamMarkerIds = mutableSetOf<String>()
        var cursor: String? = null
        try {
            do {
                val response = withRetry { markerApi.list(activeTeamId = teamId, cursor = cursor, limit = 200) }
                teamMarkerIds += response.markers.map { it.id }
                // Only team-visible markers of the active team owned by someone else are
                // candidates for a detail fetch. Other listed markers only feed teamMarkerIds.
                markers += response.markers.filter {
                    it.visibility == Visibility.TEAM &&
                        it.teamId == teamId &&
                        it.ownerId != currentUserId
                }
                cursor = response.nextCursor
            } while (cursor != null)
        } catch (e: SyncHttpException) {
            // A 403 is treated as losing access to the active team. A new active team is chosen
            // and the method returns without touching markers. Other HTTP errors propagate.
            if (e.statusCode == 403) {
                handleActiveTeamNoLongerValid()
                return
            }
            throw e
        }

        // A detail fetch is skipped when the stored serverVersion equals the listed one. A marker
        // not stored locally yields a null existing row, so it is fetched.
        for (summary in markers) {
            val existing = database.mapMarkerQueries.selectById(summary.id).executeAsOneOrNull()
            if (existing?.serverVersion == summary.serverVersion) {
                continue
            }
            val detail = withRetry { markerApi.get(summary.id, teamId) }
            database.transaction { applyMarkerDetail(detail) }
        }

        // These are local markers of the team that the server listing no longer contains. One is
        // deleted only if its stored row belongs to this team, is not owned by the current user,
        // and has no queued outbox op. For example, a colleague's marker missing from the listing
        // and with no local edits is removed, while a missing marker with a pending local edit is
        // kept.
        val localTeamMarkers = database.mapMarkerQueries.selectAllForList(teamId).executeAsList()
        for (marker in localTeamMarkers.filter { it.id !in teamMarkerIds }) {
            // The full row is read to get the stored teamId and ownerId used in the test below.
            val row = database.mapMarkerQueries.selectById(marker.id).executeAsOneOrNull() ?: continue
            val isRemoteTeamMarker = row.teamId == teamId && row.ownerId != currentUserId
            val hasLocalOp = database.localOutboxQueries
                .selectByEntity("map_marker", marker.id)
                .executeAsList()
                .isNotEmpty()
            if (isRemoteTeamMarker && !hasLocalOp) {
                database.mapMarkerQueries.deleteById(marker.id)
            }
        }
    }

    /**
     * The active team is cleared first, so it stays null if the team list cannot be fetched; any
     * exception there is swallowed. Otherwise the default team is chosen, then the first listed
     * team, or null when the list is empty.
     */
    private suspend fun handleActiveTeamNoLongerValid() {
        activeTeamRepository.setActiveTeamId(null)
        val teams = try {
            teamApi.listForUser()
        } catch (_: Exception) {
            return
        }
        database.transaction { upsertTeams(teams) }
        val fallback = teams.find { it.isDefault } ?: teams.firstOrNull()
        activeTeamRepository.setActiveTeamId(fallback?.id)
    }

    private fun upsertTeams(teams: List<TeamSummaryResponse>) {
        // Teams are replaced wholesale, and sortOrder keeps the order the server listed them in.
        database.teamQueries.deleteAll()
        // For example, the third team listed gets sortOrder 2. isDefault is stored as 1 or 0.
        teams.forEachIndexed { index, team ->
            database.teamQueries.upsertFull(
                id = team.id,
                name = team.name,
                ownerId = team.ownerId,
                memberCount = team.memberCount.toLong(),
                role = team.role.name,
                createdAt = team.createdAt,
                isDefault = if (team.isDefault) 1L else 0L,
                sortOrder = index.toLong(),
            )
        }
    }

    /**
     * Writes a full detail response with geometryJson always null and ownerId taken from the
     * detail. Resources and media are deleted and reinserted so that children the server no longer
     * returns disappear. Callers wrap this in a transaction, so the marker never shows without its
     * children.
     */
    private fun applyMarkerDetail(detail: MarkerDetailDto) {
        database.mapMarkerQueries.upsertFull(
            id = detail.id,
            kind = detail.kind,
            ownerId = detail.ownerId,
            lat = detail.location?.lat,
            lon = detail.location?.lon,
            geometryJson = null,
            title = detail.title,
            note = detail.note,
            visibility = detail.visibility.toDbString(),
            activity = detail.activity,
            district = detail.district,
            nearestSettlement = detail.nearestSettlement,
            eventAt = detail.eventAt,
            weatherSnapshotJson = detail.weatherSnapshot?.toString(),
            teamId = detail.teamId,
            serverVersion = detail.serverVersion,
            updatedAt = detail.updatedAt,
        )
        database.mapMarkerResourceQueries.deleteByMarkerId(detail.id)
        for (resource in detail.resources) {
            database.mapMarkerResourceQueries.upsertFull(
                id = resource.id,
                marker_id = detail.id,
                species = resource.species,
                quantity = resource.quantity.toLong(),
                age = resource.age,
                sex = resource.sex,
                harvested = if (resource.harvested) 1L else 0L,
                game_category = resource.gameCategory,
                server_version = resource.serverVersion,
                updated_at = resource.updatedAt,
            )
        }
        database.mapMarkerMediaQueries.deleteByMarkerId(detail.id)
        for (media in detail.media) {
            database.mapMarkerMediaQueries.upsertFull(
                id = media.id,
                marker_id = detail.id,
                media_id = media.mediaId,
                position = media.position.toLong(),
                download_url = media.downloadUrl,
                server_version = media.serverVersion,
                updated_at = media.updatedAt,
            )
        }
    }

    /**
     * Returns at once when there is no cursor, since that case needs bootstrap. Each page's
     * changes and its new cursor commit in one transaction, so after a failure the next pull
     * resumes from the last committed page. The loop follows hasMore, and markSynced runs only
     * after the last page.
     */
    suspend fun pull() {
        var cursor = database.syncCursorQueries.selectCursor().executeAsOneOrNull() ?: return
        do {
            val response = withRetry { markerApi.pull(since = cursor) }
            database.transaction {
                for (change in response.changes) {
                    applyChange(change)
                }
                database.syncCursorQueries.upsertCursor(response.newLastServerSeq)
            }
            cursor = response.newLastServerSeq
        } while (response.hasMore)
        markSynced()
    }

    /**
     * Dispatches on entityType. Changes are applied in the order the server sent them within the
     * page's transaction.
     */
    private fun applyChange(change: SyncChangeDto) {
        when (change.entityType) {
            "map_marker" -> applyMapMarkerChange(change)
            "map_marker_resource" -> applyResourceChange(change)
            "map_marker_media" -> applyMediaChange(change)
            "user_profile" -> applyUserProfileChange(change)
            else -> {} // Unknown entity types are ignored
        }
    }

    /**
     * A delete removes only the marker row. An upsert whose payload is null is skipped. Pulled
     * markers store ownerId as null, which is what the comment in refreshActiveTeamMarkers relies
     * on, and their serverVersion comes from the change rather than the payload.
     */
    private fun applyMapMarkerChange(change: SyncChangeDto) {
        if (change.changeType == "delete") {
            database.mapMarkerQueries.deleteById(change.entityId)
            return
        }
        val payload = change.payload?.let { json.decodeFromJsonElement<MapMarkerPayload>(it) } ?: return
        database.mapMarkerQueries.upsertFull(
            id = change.entityId,
            kind = payload.kind,
            ownerId = null,
            lat = payload.location?.lat,
            lon = payload.location?.lon,
            geometryJson = payload.geometry?.toString(),
            title = payload.title,
            note = payload.note,
            visibility = payload.visibility.toDbString(),
            activity = payload.activity,
            district = payload.district,
            nearestSettlement = payload.nearestSettlement,
            eventAt = payload.eventAt,
            weatherSnapshotJson = payload.weatherSnapshot?.toString(),
            teamId = payload.teamId,
            serverVersion = change.serverVersion,
            updatedAt = payload.updatedAt,
        )
    }

    /**
     * This follows the same delete and upsert pattern as marker changes. The parent marker comes
     * from payload.markerId, and the version comes from the change.
     */
    private fun applyResourceChange(change: SyncChangeDto) {
        if (change.changeType == "delete") {
            database.mapMarkerResourceQueries.deleteById(change.entityId)
            return
        }
        val payload = change.payload?.let { json.decodeFromJsonElement<MapMarkerResourcePayload>(it) } ?: return
        database.mapMarkerResourceQueries.upsertFull(
            id = change.entityId,
            marker_id = payload.markerId,
            species = payload.species,
            quantity = payload.quantity.toLong(),
            age = payload.age,
            sex = payload.sex,
            harvested = if (payload.harvested) 1L else 0L,
            game_category = payload.gameCategory,
            server_version = change.serverVersion,
            updated_at = payload.updatedAt,
        )
    }

    /**
     * download_url is stored as null because pulled payloads carry no URL. refreshMediaUrls or a
     * marker detail fills it in later.
     */
    private fun applyMediaChange(change: SyncChangeDto) {
        if (change.changeType == "delete") {
            database.mapMarkerMediaQueries.deleteById(change.entityId)
            return
        }
        val payload = change.payload?.let { json.decodeFromJsonElement<MapMarkerMediaPayload>(it) } ?: return
        database.mapMarkerMediaQueries.upsertFull(
            id = change.entityId,
            marker_id = payload.markerId,
            media_id = payload.mediaId,
            position = payload.position.toLong(),
            download_url = null,
            server_version = change.serverVersion,
            updated_at = payload.updatedAt,
        )
    }

    /**
     * changeType is not checked, so a change without a payload, including a delete, does nothing.
     * Only the display name and updatedAt are changed on the profile row.
     */
    private fun applyUserProfileChange(change: SyncChangeDto) {
        val payload = change.payload?.let {
            json.decodeFromJsonElement<UserProfileSyncPayload>(it)
        } ?: return
        database.userProfileQueries.updateDisplayName(
            displayName = payload.displayName,
            updatedAt = payload.updatedAt,
            id = change.entityId,
        )
    }

    /**
     * Reads up to BATCH_LIMIT queued ops. If the first one already carries a batch key, the
     * earlier request is resent: only the ops with that key are sent, and under the same key, so
     * the server can recognise a repeat. Otherwise all pending ops are stamped with a new key
     * before sending, so a failed send is later retried as the same batch.
     */
    suspend fun push(): List<SyncConflict> {
        val pending = database.localOutboxQueries.selectBatch(BATCH_LIMIT).executeAsList()
        if (pending.isEmpty()) return emptyList()

        val existingKey = pending.first().batchIdempotencyKey
        val batch = if (existingKey != null) {
            pending.filter { it.batchIdempotencyKey == existingKey }
        } else {
            pending
        }
        val idempotencyKey = existingKey ?: run {
            val key = randomUuid()
            database.localOutboxQueries.stampBatchKey(
                batch_idempotency_key = key,
                op_seq_list = batch.map { it.opSeq },
            )
            key
        }

        // The sent opSeq is numbered within this request only, starting at 1, not from the stored
        // opSeq. For example, three ops with opSeq 17, 18 and 20 are sent as 1, 2 and 3.
        val operations = batch.mapIndexed { index, op ->
            SyncOperationDto(
                opSeq = index + 1,
                entityType = op.entityType,
                entityId = op.entityId,
                changeType = op.changeType,
                baseServerVersion = op.baseServerVersion,
                payload = op.payloadJson?.let { json.parseToJsonElement(it) },
            )
        }

        val request = SyncPushRequest(
            deviceId = deviceId,
            clientTime = currentIsoTimestamp(),
            operations = operations,
        )

        // On failure, the batch keeps its key and has its attempt count raised with the error
        // message, and the exception is rethrown. Nothing is deleted and pull is not run.
        val response = try {
            withRetry { markerApi.push(request, idempotencyKey) }
        } catch (e: Exception) {
            database.localOutboxQueries.incrementAttempts(
                last_error = e.message,
                op_seq_list = batch.map { it.opSeq },
            )
            throw e
        }

        // Conflicts are matched by entity id only. Every op in the batch for a conflicted entity
        // is kept without its batch key, and every other op is treated as accepted and removed.
        val conflictedEntityIds = response.conflicts.associateBy { it.entityId }
        // For example, for a batch of ops on entities A, A and B with a conflict reported for B,
        // both A ops are deleted, and the B op is kept with its attempts raised and its key
        // removed.
        val toDelete = batch.filter { it.entityId !in conflictedEntityIds }.map { it.opSeq }
        val toIncrement = batch.filter { it.entityId in conflictedEntityIds }.map { it.opSeq }

        database.transaction {
            if (toDelete.isNotEmpty()) database.localOutboxQueries.deleteByOpSeqs(toDelete)
            if (toIncrement.isNotEmpty()) {
                database.localOutboxQueries.incrementAttempts("conflict", toIncrement)
                // The server has answered this batch, so a kept op no longer pins the next push
                // to it.
                database.localOutboxQueries.stampBatchKey(null, toIncrement)
            }
        }

        // pull runs after every answered push so that local data reflects what the server
        // accepted. An exception from pull propagates before the conflicts below are published.
        pull()

        val newConflicts = response.conflicts.map { c ->
            SyncConflict(c.entityType, c.entityId, c.serverVersion, c.serverPayload?.toString(), c.reason)
        }
        // New conflicts replace older entries for the same entity id, and entries for other
        // entities stay.
        if (newConflicts.isNotEmpty()) {
            val conflictIds = newConflicts.map { it.entityId }.toSet()
            _conflicts.value = _conflicts.value.filter { it.entityId !in conflictIds } + newConflicts
        }

        // A previously stamped batch may leave other pending ops behind; push those too
        if (existingKey != null && batch.size < pending.size && toIncrement.isEmpty()) {
            // Recursion stops because the stamped ops are all deleted by now. Ops kept for a
            // conflict lose their key, so the next push sends them with the ops queued behind them.
            return newConflicts + push()
        }
        // When no continuation push is made, only this batch's conflicts are returned, even though
        // older ones remain in the flow.
        return newConflicts
    }

    /**
     * The entity's queued ops get the server's version as their base, so a later push sends them
     * against the current server state. The conflict is removed from the list even when there are
     * no queued ops.
     */
    fun resolveKeepMine(conflict: SyncConflict) {
        val ops = database.localOutboxQueries.selectByEntity(conflict.entityType, conflict.entityId).executeAsList()
        if (ops.isNotEmpty()) {
            database.localOutboxQueries.updateBaseServerVersion(
                base_server_version = conflict.serverVersion,
                op_seq_list = ops.map { it.opSeq },
            )
        }
        _conflicts.value = _conflicts.value.filter { it.entityId != conflict.entityId }
    }

    /**
     * The stored server payload is applied as a synthetic upsert with serverSeq 0, and the sync
     * cursor is left as it is. With a null payload, the apply step changes nothing, but the
     * entity's queued ops are still deleted in the same transaction.
     */
    fun resolveTakeServer(conflict: SyncConflict) {
        // Apply server state to local DB and clear the entity's pending outbox ops
        val payloadJson = conflict.serverPayloadJson?.let { json.parseToJsonElement(it) }
        database.transaction {
            val change = SyncChangeDto(
                serverSeq = 0,
                entityType = conflict.entityType,
                entityId = conflict.entityId,
                changeType = "upsert",
                serverVersion = conflict.serverVersion,
                updatedAt = currentIsoTimestamp(),
                payload = payloadJson,
            )
            applyChange(change)
            val ops = database.localOutboxQueries.selectByEntity(conflict.entityType, conflict.entityId).executeAsList()
            if (ops.isNotEmpty()) {
                database.localOutboxQueries.deleteByOpSeqs(ops.map { it.opSeq })
            }
        }
        _conflicts.value = _conflicts.value.filter { it.entityId != conflict.entityId }
    }

    /**
     * With the default of 3 attempts, block runs at most three times, waiting 1 s and then 2 s
     * between the tries. A status other than 429, or an exception that is not a SyncHttpException,
     * ends the loop immediately.
     */
    private suspend fun <T> withRetry(maxAttempts: Int = 3, block: suspend () -> T): T {
        var delayMs = INITIAL_BACKOFF_MS
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: SyncHttpException) {
                // Only rate-limited calls are retried, with exponential backoff
                if (e.statusCode != 429 || attempt >= maxAttempts - 1) {
                    throw e
                }
                attempt++
                delay(delayMs)
                delayMs *= 2
            }
        }
    }
    /**
     * BATCH_LIMIT caps how many outbox ops one push reads, and INITIAL_BACKOFF_MS is the first
     * wait in withRetry.
     */
    companion object {
        private const val BATCH_LIMIT = 500L
        private const val INITIAL_BACKOFF_MS = 1_000L  // 1 s, 2 s
    }
}
