package guide.puff.mobile.shared.markers

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import guide.puff.mobile.shared.currentIsoTimestamp
import guide.puff.mobile.shared.db.PuffDatabase
import guide.puff.mobile.shared.media.CapturedMediaRepository
import guide.puff.mobile.shared.randomUuid
import guide.puff.mobile.shared.sync.toDbString
import guide.puff.mobile.shared.team.ActiveTeamRepository
import guide.puff.shared.api.sync.GeoPoint
import guide.puff.shared.api.sync.MapMarkerPayload
import guide.puff.shared.api.sync.MapMarkerResourcePayload
import guide.puff.shared.model.Visibility
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Marker lifecycle: persist point markers and their resources with an outbox row per write so the
 * sync engine can ship them. Writes go directly to `MapMarker` + `MapMarkerResource` + the outbox.
 */
class MarkerRepository(
    private val database: PuffDatabase,
    private val activeTeamRepository: ActiveTeamRepository,
    private val capturedMediaRepository: CapturedMediaRepository,
) {
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        private const val MARKER_KIND = "point"
        private const val ACTIVITY_HARVEST = "harvest"
        // Placeholder that keeps an IN() list non-empty when the matching filter is off.
        private const val NO_MATCH_SENTINEL = "__none__"
    }

    suspend fun createMarker(
        title: String?,
        location: GeoPoint?,
        visibility: Visibility = Visibility.PRIVATE,
        activity: String? = null,
        resources: List<MarkerResourceInput> = emptyList(),
        draftMedia: List<String> = emptyList(),
        details: MarkerDetailsInput = MarkerDetailsInput(),
    ) {
        val markerId = randomUuid()
        val now = currentIsoTimestamp()
        // Null when no profile is stored; loadMarkerDetail treats a null owner as the current
        // user's.
        val ownerId = database.userProfileQueries.selectCurrent().executeAsOneOrNull()?.id
        // Stamp the marker's team only when it's team-visible.
        val teamId = if (visibility == Visibility.TEAM) activeTeamRepository.getActiveTeamId() else null
        val d = details.normalized()
        val weatherSnapshot = buildWeatherSnapshot(d.weatherSummary, d.weatherRawJson)
        val payload = MapMarkerPayload(
            kind = MARKER_KIND,
            updatedAt = now,
            title = title,
            note = d.note,
            visibility = visibility,
            location = location,
            activity = activity,
            district = d.district,
            nearestSettlement = d.nearestSettlement,
            eventAt = d.eventAt,
            weatherSnapshot = weatherSnapshot,
            teamId = teamId,
        )
        // One transaction covers the marker row, its outbox op, the resources and the media
        // attach, so a failure in any of them leaves none of them written.
        database.transaction {
            database.mapMarkerQueries.upsertFull(
                id = markerId,
                kind = MARKER_KIND,
                ownerId = ownerId,
                lat = location?.lat,
                lon = location?.lon,
                geometryJson = null,
                title = title,
                note = d.note,
                visibility = visibility.toDbString(),
                activity = activity,
                district = d.district,
                nearestSettlement = d.nearestSettlement,
                eventAt = d.eventAt,
                weatherSnapshotJson = weatherSnapshot?.toString(),
                teamId = teamId,
                serverVersion = null,
                updatedAt = now,
            )
            // A null base version marks this op as a create with no server version behind it.
            database.localOutboxQueries.insertOp(
                id = randomUuid(),
                entityType = "map_marker",
                entityId = markerId,
                op = "upsert",
                baseVersion = null,
                payloadJson = json.encodeToString(payload),
                createdAt = now,
            )
            // The marker is new, so writeResources finds no stored rows: every resource goes out
            // as an upsert with a null base version and nothing is deleted.
            writeResources(markerId = markerId, activity = activity, resources = resources)
            // Attach the staged photos to the new marker.
            capturedMediaRepository.attachToMarker(
                draftIds = draftMedia,
                markerId = markerId,
                ownerId = ownerId,
                startPosition = 0,
            )
        }
    }

    /**
     * Update an existing marker in place: title, visibility, activity and its full set of species
     * rows. Resources are reconciled against what is currently stored - rows with a known id are
     * upserted (keeping their server version), brand-new rows get an `upsert` with a null base
     * version, and any stored row no longer in [resources] is deleted.
     *
     * The MapMarker geometry (lat/lon/geometryJson) is preserved as-is.
     */
    suspend fun updateMarker(
        id: String,
        title: String?,
        visibility: Visibility,
        activity: String?,
        resources: List<MarkerResourceInput>,
        details: MarkerDetailsInput,
    ) {
        // A marker that no longer exists is skipped silently, with no outbox op.
        val existing = database.mapMarkerQueries.selectById(id).executeAsOneOrNull() ?: return
        val now = currentIsoTimestamp()
        // Transition to TEAM stamps the active team; non-TEAM clears it; an already-TEAM marker
        // keeps its stored team_id.
        val currentVisibility = runCatching { Visibility.valueOf(existing.visibility.uppercase()) }
            .getOrDefault(Visibility.PRIVATE)
        // An unreadable stored visibility counts as PRIVATE here, so switching such a marker to
        // TEAM stamps the active team instead of keeping the stored one.
        val teamId = when {
            visibility == Visibility.TEAM && currentVisibility != Visibility.TEAM ->
                activeTeamRepository.getActiveTeamId()
            visibility == Visibility.TEAM -> existing.teamId
            else -> null
        }
        val d = details.normalized()
        // Weather: a null raw falls back to the stored snapshot.
        val weatherSnapshot = buildWeatherSnapshot(
            summary = d.weatherSummary,
            rawJson = d.weatherRawJson ?: existing.weatherSnapshotJson,
        )
        // Keep the stored kind and geometry.
        val payload = MapMarkerPayload(
            kind = existing.kind,
            updatedAt = now,
            title = title,
            note = d.note,
            visibility = visibility,
            location = if (existing.lat != null && existing.lon != null) {
                GeoPoint(existing.lat, existing.lon)
            } else {
                null
            },
            geometry = existing.geometryJson?.let { json.parseToJsonElement(it) },
            activity = activity,
            district = d.district,
            nearestSettlement = d.nearestSettlement,
            eventAt = d.eventAt,
            weatherSnapshot = weatherSnapshot,
            teamId = teamId,
        )
        database.transaction {
            database.mapMarkerQueries.upsertFull(
                id = id,
                kind = existing.kind,
                ownerId = existing.ownerId,
                lat = existing.lat,
                lon = existing.lon,
                geometryJson = existing.geometryJson,
                title = title,
                note = d.note,
                visibility = visibility.toDbString(),
                activity = activity,
                district = d.district,
                nearestSettlement = d.nearestSettlement,
                eventAt = d.eventAt,
                weatherSnapshotJson = weatherSnapshot?.toString(),
                teamId = teamId,
                serverVersion = existing.serverVersion,
                updatedAt = now,
            )
            // The op carries the server version this edit started from; it is null while the
            // stored row has none.
            database.localOutboxQueries.insertOp(
                id = randomUuid(),
                entityType = "map_marker",
                entityId = id,
                op = "upsert",
                baseVersion = existing.serverVersion,
                payloadJson = json.encodeToString(payload),
                createdAt = now,
            )
            writeResources(markerId = id, activity = activity, resources = resources)
        }
    }

    suspend fun deleteMarker(id: String) {
        // Nothing is deleted and no op is queued when the marker is already gone.
        val existing = database.mapMarkerQueries.selectById(id).executeAsOneOrNull() ?: return
        val now = currentIsoTimestamp()
        database.transaction {
            // Remove the dependent rows (resources and photos) before the marker itself.
            database.mapMarkerResourceQueries.deleteByMarkerId(id)
            database.mapMarkerMediaQueries.deleteByMarkerId(id)
            capturedMediaRepository.deleteAllForMarker(id)
            database.mapMarkerQueries.deleteById(id)
            // Only the marker gets a delete op; the resource and media rows removed above are
            // dropped locally without ops of their own.
            database.localOutboxQueries.insertOp(
                id = randomUuid(),
                entityType = "map_marker",
                entityId = id,
                op = "delete",
                baseVersion = existing.serverVersion,
                payloadJson = null,
                createdAt = now,
            )
        }
    }

    /** Load everything the edit screen needs to prefill, or null if the marker no longer exists. */
    fun loadMarkerDetail(id: String): MarkerEditData? {
        val marker = database.mapMarkerQueries.selectById(id).executeAsOneOrNull() ?: return null
        // quantity is narrowed from Long to Int; toInt keeps only the low 32 bits of a larger
        // value.
        val resources = database.mapMarkerResourceQueries.selectByMarkerId(id).executeAsList()
            .map {
                MarkerResourceInput(
                    id = it.id,
                    species = it.species,
                    quantity = it.quantity.toInt(),
                    age = it.age,
                    sex = it.sex,
                )
            }
        // Server photos.
        val serverMedia = database.mapMarkerMediaQueries.selectByMarkerId(id).executeAsList()
            .map { MarkerMediaRef(it.id, it.mediaId, it.downloadUrl) }
        // Captured photos stored locally.
        val capturedMedia = database.capturedMediaQueries.selectByMarkerId(id).executeAsList()
            .map { PendingCapturedMediaRef(draftId = it.id, filePath = it.filePath) }
        // Who owns this marker: a null owner counts as the current user's; a non-null owner that
        // differs from the current user is someone else's.
        val profile = database.userProfileQueries.selectCurrent().executeAsOneOrNull()
        // A missing profile with a non-null owner counts as foreign. In the else branch ownerId
        // cannot be null, because a null owner always takes the first branch.
        val isOwnedByCurrentUser = marker.ownerId == null || marker.ownerId == profile?.id
        val ownerDisplayName: String? = if (isOwnedByCurrentUser) {
            // A blank display name falls back to the email; with no stored profile the name is
            // null.
            profile?.let { it.displayName?.takeIf { n -> n.isNotBlank() } ?: it.email }
        } else {
            // Foreign owner: look up the team member by user id.
            database.teamMemberQueries.selectAnyByUserId(marker.ownerId!!).executeAsOneOrNull()
                ?.let { it.displayName?.takeIf { n -> n.isNotBlank() } ?: it.email }
        }
        // weatherRawJson is not passed here, and a malformed or non-object stored snapshot yields
        // a null summary rather than an error.
        return MarkerEditData(
            id = marker.id,
            title = marker.title,
            lat = marker.lat,
            lon = marker.lon,
            visibility = runCatching { Visibility.valueOf(marker.visibility.uppercase()) }
                .getOrDefault(Visibility.PRIVATE),
            activity = marker.activity,
            resources = resources,
            media = serverMedia,
            pendingMedia = capturedMedia,
            details = MarkerDetailsInput(
                eventAt = marker.eventAt,
                district = marker.district,
                nearestSettlement = marker.nearestSettlement,
                weatherSummary = marker.weatherSnapshotJson?.let { raw ->
                    runCatching { json.parseToJsonElement(raw).jsonObject["summary"]?.jsonPrimitive?.contentOrNull }
                        .getOrNull()
                },
                note = marker.note,
            ),
            isOwn = isOwnedByCurrentUser,
            authorName = ownerDisplayName,
        )
    }

    /** Trim the optional event-detail fields and collapse blanks to null. */
    private fun MarkerDetailsInput.normalized(): MarkerDetailsInput = MarkerDetailsInput(
        eventAt = eventAt?.trim()?.ifBlank { null },
        district = district?.trim()?.ifBlank { null },
        nearestSettlement = nearestSettlement?.trim()?.ifBlank { null },
        weatherSummary = weatherSummary?.trim()?.ifBlank { null },
        weatherRawJson = weatherRawJson,
        note = note?.trim()?.ifBlank { null },
    )

    /**
     * Marker weather snapshot: the parsed raw json object (empty when missing or invalid) plus the
     * display `summary`. Returns null when there is no summary (nothing to snapshot).
     */
    private fun buildWeatherSnapshot(summary: String?, rawJson: String?): JsonObject? {
        // Without a summary there is no snapshot, even when raw json is given.
        if (summary == null) return null
        // Raw json that fails to parse or is not a JSON object becomes an empty object.
        val raw = rawJson?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }
            ?: JsonObject(emptyMap())
        // Keys on the right win, so a stored "summary" is overwritten: {"temp":3,"summary":"Sun"}
        // with summary "Rain" gives {"temp":3,"summary":"Rain"}.
        return JsonObject(raw + ("summary" to JsonPrimitive(summary)))
    }

    /**
     * Attach more already-staged captured-media ids to an existing marker, in the order given,
     * starting after the marker's current media count.
     */
    suspend fun addMediaToMarker(markerId: String, draftMedia: List<String>) {
        // An empty list returns before any query runs.
        if (draftMedia.isEmpty()) return
        val ownerId = database.userProfileQueries.selectCurrent().executeAsOneOrNull()?.id
        // Counts the marker's MapMarkerMedia rows and its attached drafts not yet uploaded, read
        // outside the transaction; with 3 of them the new items get sort orders 3, 4, 5 and so on.
        val startingSortOrder = database.mapMarkerMediaQueries.selectByMarkerId(markerId).executeAsList().size +
            database.capturedMediaQueries.selectByMarkerId(markerId).executeAsList().size
        database.transaction {
            capturedMediaRepository.attachToMarker(draftMedia, markerId, ownerId, startingSortOrder)
        }
    }

    /**
     * Write a marker's complete resource set: upsert the given rows (new rows get a fresh id,
     * existing rows keep their server version), then delete any stored row that is no longer
     * present.
     */
    private fun writeResources(markerId: String, activity: String?, resources: List<MarkerResourceInput>) {
        val now = currentIsoTimestamp()
        // Every resource's harvested flag follows the marker's activity: only an exact "harvest"
        // sets it, and changing the activity rewrites the flag on all rows.
        val harvest = activity == ACTIVITY_HARVEST
        val existingById = database.mapMarkerResourceQueries.selectByMarkerId(markerId)
            .executeAsList()
            .associateBy { it.id }
        val keptIds = mutableSetOf<String>()
        resources.forEach { r ->
            val localRowId = r.id ?: randomUuid()
            keptIds += localRowId
            val prior = existingById[localRowId]
            val gameCategory = findGameCategory(r.species)
            database.mapMarkerResourceQueries.upsertFull(
                id = localRowId,
                marker_id = markerId,
                species = r.species,
                quantity = r.quantity.toLong(),
                age = r.age,
                sex = r.sex,
                harvested = if (harvest) 1L else 0L,
                game_category = gameCategory,
                server_version = prior?.serverVersion,
                updated_at = now,
            )
            val payload = MapMarkerResourcePayload(
                markerId = markerId,
                species = r.species,
                quantity = r.quantity,
                age = r.age,
                sex = r.sex,
                harvested = harvest,
                gameCategory = gameCategory,
                updatedAt = now,
            )
            database.localOutboxQueries.insertOp(
                id = randomUuid(),
                entityType = "map_marker_resource",
                entityId = localRowId,
                op = "upsert",
                baseVersion = prior?.serverVersion,
                payloadJson = json.encodeToString(payload),
                createdAt = now,
            )
        }
        // Removed species: a stored row that is no longer in the set - hard-delete it locally and
        // enqueue a delete op.
        existingById.values.filter { it.id !in keptIds }.forEach { dropped ->
            database.mapMarkerResourceQueries.deleteById(dropped.id)
            // Runs after the upserts, so keptIds already holds every id written above, including
            // freshly generated ones, and none of them is deleted.
            database.localOutboxQueries.insertOp(
                id = randomUuid(),
                entityType = "map_marker_resource",
                entityId = dropped.id,
                op = "delete",
                baseVersion = dropped.serverVersion,
                payloadJson = null,
                createdAt = now,
            )
        }
    }

    /**
     * Markers of the active team and those of no team, for the map list, narrowed by [filter], each
     * flagged when it still has a pending outbox op. Re-emits whenever the active team, the filtered
     * markers or the pending-outbox set change.
     */
    fun observeMarkerListItems(filter: MarkerFilter = MarkerFilter.EMPTY): Flow<List<MarkerListItem>> =
        activeTeamRepository.observeActiveTeamId().flatMapLatest { teamId ->
            // An empty multi-select turns its enabled flag off and passes a placeholder list; the
            // season months expand to a flat list (or [-1] when no season is selected, so the IN()
            // is valid).
            val filteredFlow = database.mapMarkerQueries.selectFiltered(
                activeTeamId = teamId,
                activityFilterActive = if (filter.activities.isNotEmpty()) 1L else 0L,
                activities = filter.activities.ifEmpty { setOf(NO_MATCH_SENTINEL) }.toList(),
                seasonFilterActive = if (filter.seasons.isNotEmpty()) 1L else 0L,
                seasonMonths = filter.seasons.flatMap { it.months }.ifEmpty { listOf(-1) }.map(Int::toLong),
                dateFrom = filter.dateFrom,
                dateTo = filter.dateTo,
                categoryFilterActive = if (filter.gameCategories.isNotEmpty()) 1L else 0L,
                categories = filter.gameCategories.ifEmpty { setOf(NO_MATCH_SENTINEL) }.toList(),
            )
            // Any pending map_marker op flags its marker, whatever the op.
            val pendingFlow = database.localOutboxQueries.selectPendingEntityIds(
                entityType = "map_marker",
            )
            // combine emits only after both queries have produced a first list, and again whenever
            // either one changes.
            combine(
                filteredFlow.asFlow().mapToList(Dispatchers.Default),
                pendingFlow.asFlow().mapToList(Dispatchers.Default),
            ) { rows, pendingIds ->
                val pending = pendingIds.toSet()
                rows.map { row ->
                    MarkerListItem(
                        id = row.id,
                        title = row.title,
                        fallbackSpecies = row.fallbackSpecies,
                        lat = row.lat,
                        lon = row.lon,
                        pendingSync = row.id in pending,
                        activity = row.activity,
                    )
                }
            }
        }
}
