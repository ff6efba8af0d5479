// Stand-in for the app's backend API server, for tests and the local start (not part of the app).
// This file: the in-memory state and the work behind every endpoint (accounts and tokens, teams,
// markers, sync push/pull, media), plus plain Kotlin methods through which a test acts as another
// user or as the server operator. StandInApiServer puts HTTP in front of it.
package stubs.server

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.JsonObjectBuilder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

// ---- stored records (tests get copies; the `var`s may be changed inside updateMarker & co.) ----

data class StoredUser(
    val id: String,
    var email: String,
    var password: String,
    var displayName: String?,
    val createdAt: String,
    var updatedAt: String,
    var serverVersion: Long = 1,
    var defaultTeamId: String? = null,
)

data class StoredMembership(val userId: String, val role: String, val joinedAt: String)

data class StoredTeam(
    val id: String,
    var name: String,
    var ownerId: String,
    var inviteCode: String,
    val createdAt: String,
    var members: List<StoredMembership>,
)

data class StoredMarker(
    val id: String,
    var ownerId: String,
    var kind: String = "point",
    var title: String? = null,
    var note: String? = null,
    var visibility: String = "private",
    var lat: Double? = null,
    var lon: Double? = null,
    var geometry: JsonElement? = null,
    var activity: String? = null,
    var district: String? = null,
    var nearestSettlement: String? = null,
    var eventAt: String? = null,
    var weatherSnapshot: JsonElement? = null,
    var teamId: String? = null,
    var updatedAt: String,
    val createdAt: String,
    var serverVersion: Long = 0,
    var deleted: Boolean = false,
    val ordinal: Long = 0,
)

data class StoredResource(
    val id: String,
    var markerId: String,
    var ownerId: String,
    var species: String,
    var quantity: Int = 1,
    var age: String? = null,
    var sex: String? = null,
    var harvested: Boolean = false,
    var gameCategory: String? = null,
    var updatedAt: String,
    var serverVersion: Long = 0,
    var deleted: Boolean = false,
    val ordinal: Long = 0,
)

data class StoredMediaLink(
    val id: String,
    var markerId: String,
    var mediaId: String,
    var ownerId: String,
    var position: Int = 0,
    var updatedAt: String,
    var serverVersion: Long = 0,
    var deleted: Boolean = false,
)

class StoredMedia(
    val id: String,
    val ownerId: String,
    var mimeType: String,
    var sizeBytes: Long,
    var uploadStatus: String = "pending",
    var storageKey: String? = null,
    var checksumSha256: String? = null,
    var updatedAt: String,
    var serverVersion: Long = 0,
    var deleted: Boolean = false,
    /** The uploaded bytes; null until the upload arrived. */
    var bytes: ByteArray? = null,
    val uploadToken: String,
    val uploadExpiresAt: Instant,
) {
    fun copy() = StoredMedia(id, ownerId, mimeType, sizeBytes, uploadStatus, storageKey, checksumSha256, updatedAt,
        serverVersion, deleted, bytes?.copyOf(), uploadToken, uploadExpiresAt)
    override fun toString() = "StoredMedia(id=$id, owner=$ownerId, mime=$mimeType, size=$sizeBytes, status=$uploadStatus, " +
        "uploaded=${bytes != null}, v=$serverVersion, deleted=$deleted)"
}

/** Who may read a change: everybody ([all], minus [except]) or the listed [users]. */
data class Audience(val all: Boolean = false, val users: Set<String> = emptySet(), val except: Set<String> = emptySet()) {
    fun contains(userId: String): Boolean = if (all) userId !in except else userId in users
    fun isEmpty(): Boolean = !all && users.isEmpty()
    /** Those in this audience and not in [other]. */
    fun minus(other: Audience): Audience = when {
        !all -> Audience(users = users.filterTo(HashSet()) { !other.contains(it) })
        !other.all -> Audience(all = true, except = except + other.users)
        else -> Audience(users = other.except - except)
    }
}

data class StoredChange(
    val serverSeq: Long,
    val entityType: String,
    val entityId: String,
    val changeType: String,
    val serverVersion: Long,
    val updatedAt: String,
    val payload: JsonElement?,
    val audience: Audience,
)

data class IssuedTokens(val accessToken: String, val refreshToken: String)

private class TokenRecord(val userId: String, var expiresAt: Instant, var revoked: Boolean = false)

open class StandInBackend {
    protected val lock = Any()
    private val random = SecureRandom()
    private val urlSecret = ByteArray(32).also { random.nextBytes(it) }

    // ---- settings a test may change ----

    /** Added to the wall clock for every time the server reads (token expiry, timestamps). */
    @Volatile var clockOffset: Duration = Duration.ZERO
    /** Lifetime of access tokens issued from now on. */
    @Volatile var accessTokenLifetime: Duration = Duration.ofMinutes(15)
    /** Lifetime of refresh tokens issued from now on. */
    @Volatile var refreshTokenLifetime: Duration = Duration.ofDays(30)
    /** How long an upload URL stays valid. */
    @Volatile var uploadUrlLifetime: Duration = Duration.ofHours(1)
    /** How long a photo download URL stays valid. */
    @Volatile var downloadUrlLifetime: Duration = Duration.ofHours(6)

    fun now(): Instant = Instant.now().plus(clockOffset)
    fun advanceClock(by: Duration) { clockOffset = clockOffset.plus(by) }
    private fun nowText(): String = now().toString()

    /** Scheme, host and port that absolute URLs in answers start with (no trailing slash). */
    open fun publicRoot(): String = "http://127.0.0.1"

    val maps = StandInMaps { publicRoot() }

    // ---- state ----

    private val users = LinkedHashMap<String, StoredUser>()
    private val accessTokens = HashMap<String, TokenRecord>()
    private val refreshTokens = HashMap<String, TokenRecord>()
    private val passwordFailures = HashMap<String, MutableList<Instant>>()
    private val teams = LinkedHashMap<String, StoredTeam>()
    private val markers = LinkedHashMap<String, StoredMarker>()
    private val resources = LinkedHashMap<String, StoredResource>()
    private val links = LinkedHashMap<String, StoredMediaLink>()
    private val media = LinkedHashMap<String, StoredMedia>()
    private val changes = ArrayList<StoredChange>()
    private val idempotency = HashMap<String, String>()
    private var lastSeq = 0L
    private var nextOrdinal = 1L

    // =====================================================================================
    // Accounts and tokens
    // =====================================================================================

    internal fun register(body: JsonObject): TokensJson = synchronized(lock) {
        val email = body.str("email")?.trim().orEmpty()
        val password = body.str("password").orEmpty()
        val name = body.str("display_name", "displayName")?.trim()?.ifEmpty { null }
        if (!EMAIL.matches(email)) throw ApiException(400, "Некорректный email", "Укажите корректный адрес электронной почты")
        if (password.length < MIN_PASSWORD) throw ApiException(400, "Слабый пароль", "Пароль должен быть не короче $MIN_PASSWORD символов")
        if (userByEmail(email) != null) throw ApiException(409, "Email занят", "Пользователь с таким email уже зарегистрирован")
        val user = newUser(email, password, name)
        issue(user.id).toJson()
    }

    internal fun login(body: JsonObject): TokensJson = synchronized(lock) {
        val email = body.str("email")?.trim().orEmpty()
        val password = body.str("password").orEmpty()
        val user = userByEmail(email)
        if (user == null || user.password != password) throw ApiException(401, "Вход не выполнен", "Неверный email или пароль")
        issue(user.id).toJson()
    }

    internal fun refresh(body: JsonObject): TokensJson = synchronized(lock) {
        val token = body.str("refresh_token", "refreshToken", "refresh").orEmpty()
        val record = refreshTokens[token]
        if (record == null || record.revoked || !record.expiresAt.isAfter(now()) || users[record.userId] == null) {
            throw ApiException(401, "Сессия истекла", "Войдите снова")
        }
        // Rotation: the used refresh token is spent.
        record.revoked = true
        issue(record.userId).toJson()
    }

    /** The user id behind `Authorization: Bearer <access>`, or 401. */
    internal fun authenticate(authorization: String?): String = synchronized(lock) {
        val token = authorization?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val record = token?.let { accessTokens[it] }
        if (record == null || record.revoked || !record.expiresAt.isAfter(now()) || users[record.userId] == null) {
            throw ApiException(401, "Требуется авторизация", "Токен доступа отсутствует, неверен или истёк")
        }
        record.userId
    }

    private fun issue(userId: String): IssuedTokens {
        val access = "at_" + randomToken()
        val refresh = "rt_" + randomToken()
        accessTokens[access] = TokenRecord(userId, now().plus(accessTokenLifetime))
        refreshTokens[refresh] = TokenRecord(userId, now().plus(refreshTokenLifetime))
        return IssuedTokens(access, refresh)
    }

    private fun IssuedTokens.toJson() = TokensJson(accessToken, refreshToken)

    private fun newUser(email: String, password: String, displayName: String?): StoredUser {
        val t = nowText()
        val user = StoredUser(UUID.randomUUID().toString(), email, password, displayName, t, t)
        users[user.id] = user
        return user
    }

    private fun userByEmail(email: String): StoredUser? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun requireUser(userId: String): StoredUser = users[userId] ?: throw ApiException(401, "Требуется авторизация", "Пользователь не найден")

    // =====================================================================================
    // Current user
    // =====================================================================================

    internal fun profile(userId: String): ProfileJson = synchronized(lock) {
        val u = requireUser(userId)
        ProfileJson(u.id, u.email, u.displayName, lastSeq, u.createdAt, u.updatedAt)
    }

    internal fun patchProfile(userId: String, body: JsonObject): ProfileJson = synchronized(lock) {
        val u = requireUser(userId)
        // Absent and null both clear the name, as a blank name does.
        setDisplayName(u, body.str("display_name", "displayName")?.trim()?.ifEmpty { null })
        profile(userId)
    }

    private fun setDisplayName(u: StoredUser, name: String?) {
        u.displayName = name
        u.updatedAt = nowText()
        u.serverVersion++
        record("user_profile", u.id, "upsert", u.serverVersion, profilePayload(u), Audience(users = setOf(u.id)))
    }

    internal fun changePassword(userId: String, body: JsonObject): TokensJson = synchronized(lock) {
        val u = requireUser(userId)
        val old = body.str("old_password", "oldPassword", "current_password").orEmpty()
        val new = body.str("new_password", "newPassword").orEmpty()
        val failures = passwordFailures.getOrPut(userId) { ArrayList() }
        failures.removeAll { it.isBefore(now().minus(PASSWORD_WINDOW)) }
        if (failures.size >= PASSWORD_ATTEMPTS) throw ApiException(429, "Слишком много попыток", "Попробуйте сменить пароль позже")
        if (old != u.password) {
            failures += now()
            throw ApiException(401, "Неверный пароль", "Текущий пароль указан неверно")
        }
        if (new.length < MIN_PASSWORD) throw ApiException(400, "Слабый пароль", "Пароль должен быть не короче $MIN_PASSWORD символов")
        failures.clear()
        u.password = new
        u.updatedAt = nowText()
        // Every other session ends; the caller continues with the new pair.
        (accessTokens.values + refreshTokens.values).filter { it.userId == userId }.forEach { it.revoked = true }
        issue(userId).toJson()
    }

    // =====================================================================================
    // Teams
    // =====================================================================================

    internal fun listTeams(userId: String): List<TeamSummaryJson> = synchronized(lock) {
        val u = requireUser(userId)
        teams.values.mapNotNull { t -> t.members.firstOrNull { it.userId == userId }?.let { t to it } }
            .sortedBy { it.second.joinedAt }
            .map { (t, m) -> TeamSummaryJson(t.id, t.name, t.ownerId, t.members.size, m.role, t.createdAt, u.defaultTeamId == t.id) }
    }

    internal fun team(userId: String, teamId: String): TeamJson = synchronized(lock) { teamJson(memberTeam(userId, teamId)) }

    internal fun createTeam(userId: String, body: JsonObject): TeamJson = synchronized(lock) {
        val name = body.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw ApiException(400, "Пустое название", "Укажите название команды")
        teamJson(newTeam(requireUser(userId), name))
    }

    internal fun renameTeam(userId: String, teamId: String, body: JsonObject): TeamJson = synchronized(lock) {
        val t = ownedTeam(userId, teamId)
        val name = body.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw ApiException(400, "Пустое название", "Укажите название команды")
        t.name = name
        teamJson(t)
    }

    internal fun deleteTeam(userId: String, teamId: String): Unit = synchronized(lock) {
        val t = ownedTeam(userId, teamId)
        teams.remove(t.id)
        t.members.forEach { fixDefault(it.userId) }
    }

    internal fun joinTeam(userId: String, body: JsonObject): TeamJson = synchronized(lock) {
        val code = body.str("invite_code", "inviteCode")?.trim().orEmpty()
        val t = teams.values.firstOrNull { code.isNotEmpty() && it.inviteCode.equals(code, ignoreCase = true) }
            ?: throw ApiException(404, "Код не найден", "Команда с таким кодом приглашения не найдена")
        if (t.members.any { it.userId == userId }) throw ApiException(409, "Уже в команде", "Вы уже состоите в этой команде")
        addMember(t, requireUser(userId), "member")
        teamJson(t)
    }

    internal fun leaveTeam(userId: String, teamId: String): Unit = synchronized(lock) {
        val t = memberTeam(userId, teamId)
        if (t.ownerId == userId) throw ApiException(400, "Владелец не может выйти", "Владелец может только удалить команду")
        t.members = t.members.filter { it.userId != userId }
        fixDefault(userId)
    }

    internal fun makeDefault(userId: String, teamId: String): Unit = synchronized(lock) {
        memberTeam(userId, teamId)
        requireUser(userId).defaultTeamId = teamId
    }

    internal fun regenerateInvite(userId: String, teamId: String): TeamJson = synchronized(lock) {
        val t = ownedTeam(userId, teamId)
        t.inviteCode = newInviteCode()
        teamJson(t)
    }

    internal fun removeMember(userId: String, teamId: String, memberId: String): Unit = synchronized(lock) {
        val t = ownedTeam(userId, teamId)
        if (memberId == t.ownerId) throw ApiException(400, "Нельзя исключить владельца", "Владелец не может исключить себя")
        if (t.members.none { it.userId == memberId }) throw ApiException(404, "Участник не найден", "Такого участника нет в команде")
        t.members = t.members.filter { it.userId != memberId }
        fixDefault(memberId)
    }

    private fun memberTeam(userId: String, teamId: String): StoredTeam {
        val t = teams[teamId]
        if (t == null || t.members.none { it.userId == userId }) throw ApiException(404, "Команда не найдена", "Команда не найдена")
        return t
    }

    private fun ownedTeam(userId: String, teamId: String): StoredTeam {
        val t = memberTeam(userId, teamId)
        if (t.ownerId != userId) throw ApiException(403, "Только для владельца", "Действие доступно только владельцу команды")
        return t
    }

    private fun newTeam(owner: StoredUser, name: String): StoredTeam {
        val t = StoredTeam(UUID.randomUUID().toString(), name, owner.id, newInviteCode(), nowText(), emptyList())
        teams[t.id] = t
        addMember(t, owner, "owner")
        return t
    }

    private fun addMember(t: StoredTeam, u: StoredUser, role: String) {
        t.members = t.members + StoredMembership(u.id, role, nowText())
        if (u.defaultTeamId == null) u.defaultTeamId = t.id
    }

    /** After leaving a team the default moves to the earliest joined remaining team. */
    private fun fixDefault(userId: String) {
        val u = users[userId] ?: return
        val current = u.defaultTeamId?.let { teams[it] }
        if (current != null && current.members.any { it.userId == userId }) return
        u.defaultTeamId = teams.values.mapNotNull { t -> t.members.firstOrNull { it.userId == userId }?.let { t to it.joinedAt } }
            .minByOrNull { it.second }?.first?.id
    }

    private fun teamJson(t: StoredTeam) = TeamJson(t.id, t.name, t.ownerId, t.inviteCode, t.members.map { m ->
        val u = users[m.userId]
        TeamMemberJson(m.userId, u?.email.orEmpty(), u?.displayName, m.role, m.joinedAt)
    })

    private fun newInviteCode(): String {
        while (true) {
            val code = (1..8).map { INVITE_ALPHABET[random.nextInt(INVITE_ALPHABET.length)] }.joinToString("")
            if (teams.values.none { it.inviteCode == code }) return code
        }
    }

    private fun isMember(userId: String, teamId: String?): Boolean =
        teamId != null && teams[teamId]?.members?.any { it.userId == userId } == true

    // =====================================================================================
    // Markers (REST)
    // =====================================================================================

    internal fun listMarkers(userId: String, activeTeamId: String?, cursor: String?, limit: Int?): MarkerListJson = synchronized(lock) {
        if (activeTeamId != null && !isMember(userId, activeTeamId)) {
            throw ApiException(403, "Нет доступа к команде", "Вы не состоите в этой команде")
        }
        val after = cursor?.let { decodeCursor(it) } ?: 0L
        val pageSize = (limit ?: 50).coerceIn(1, 500)
        val visible = markers.values.filter { m ->
            !m.deleted && m.ordinal > after && (m.ownerId == userId || m.visibility == "public" ||
                (m.visibility == "team" && m.teamId != null && m.teamId == activeTeamId))
        }.sortedBy { it.ordinal }
        val page = visible.take(pageSize)
        val next = if (visible.size > pageSize) encodeCursor(page.last().ordinal) else null
        MarkerListJson(page.map { summaryJson(it) }, next)
    }

    internal fun markerDetail(userId: String, markerId: String, activeTeamId: String?): MarkerDetailJson = synchronized(lock) {
        if (activeTeamId != null && !isMember(userId, activeTeamId)) {
            throw ApiException(403, "Нет доступа к команде", "Вы не состоите в этой команде")
        }
        val m = markers[markerId]?.takeIf { !it.deleted && audienceOf(it).contains(userId) }
            ?: throw ApiException(404, "Метка не найдена", "Метка не найдена или недоступна")
        detailJson(m)
    }

    private fun encodeCursor(ordinal: Long) = Base64.getUrlEncoder().withoutPadding().encodeToString("m:$ordinal".toByteArray())

    private fun decodeCursor(cursor: String): Long = try {
        String(Base64.getUrlDecoder().decode(cursor)).removePrefix("m:").toLong()
    } catch (e: Exception) {
        throw ApiException(400, "Некорректный курсор", "Параметр cursor повреждён")
    }

    private fun liveResources(markerId: String) = resources.values.filter { it.markerId == markerId && !it.deleted }.sortedBy { it.ordinal }
    private fun liveLinks(markerId: String) = links.values.filter { it.markerId == markerId && !it.deleted }.sortedBy { it.position }

    private fun summaryJson(m: StoredMarker): MarkerSummaryJson {
        val res = liveResources(m.id)
        return MarkerSummaryJson(
            id = m.id, kind = m.kind, ownerId = m.ownerId, location = m.location(), title = m.title,
            fallbackSpecies = res.firstOrNull()?.species, visibility = m.visibility, activity = m.activity,
            eventAt = m.eventAt, serverVersion = m.serverVersion, updatedAt = m.updatedAt, teamId = m.teamId,
            gameCategories = res.mapNotNull { it.gameCategory }.distinct(),
        )
    }

    private fun detailJson(m: StoredMarker): MarkerDetailJson {
        val owner = users[m.ownerId]
        return MarkerDetailJson(
            id = m.id, kind = m.kind, ownerId = m.ownerId, location = m.location(), title = m.title, note = m.note,
            visibility = m.visibility, activity = m.activity, district = m.district, nearestSettlement = m.nearestSettlement,
            eventAt = m.eventAt, weatherSnapshot = m.weatherSnapshot, serverVersion = m.serverVersion, updatedAt = m.updatedAt,
            teamId = m.teamId,
            resources = liveResources(m.id).map {
                MarkerResourceJson(it.id, it.species, it.quantity, it.age, it.sex, it.harvested, it.gameCategory, it.serverVersion, it.updatedAt)
            },
            media = liveLinks(m.id).map {
                MarkerMediaJson(it.id, it.mediaId, it.position, media[it.mediaId]?.let { a -> downloadUrlOf(a) }, it.serverVersion, it.updatedAt)
            },
            createdAt = m.createdAt,
            ownerName = owner?.let { it.displayName ?: it.email },
        )
    }

    private fun StoredMarker.location(): GeoPointJson? {
        val la = lat ?: return null
        val lo = lon ?: return null
        return GeoPointJson(la, lo)
    }

    // =====================================================================================
    // Sync: push
    // =====================================================================================

    /** Applies a push body and answers the SyncPushResponse JSON; a repeat of key + body replays it. */
    internal fun push(userId: String, idempotencyKey: String?, rawBody: String): String = synchronized(lock) {
        requireUser(userId)
        val cacheKey = idempotencyKey?.takeIf { it.isNotBlank() }?.let { "$userId|$it|${sha256Hex(rawBody.toByteArray())}" }
        cacheKey?.let { idempotency[it] }?.let { return it }
        val body = parseObject(rawBody)
        val ops = (body["operations"] as? JsonArray ?: throw ApiException(400, "Некорректный запрос", "Нет списка operations"))
            .mapIndexed { i, e -> i to (e as? JsonObject ?: JsonObject(emptyMap())) }
            .sortedWith(compareBy({ it.second.long("op_seq", "opSeq") ?: Long.MAX_VALUE }, { it.first }))
            .map { it.second }
        var applied = 0
        val conflicts = ArrayList<SyncConflictJson>()
        for (op in ops) {
            val conflict = applyOp(userId, op)
            if (conflict == null) applied++ else conflicts += conflict
        }
        val answer = wireJson.encodeToString(SyncPushResponseJson.serializer(), SyncPushResponseJson(applied, conflicts, lastSeq))
        cacheKey?.let { idempotency[it] = answer }
        answer
    }

    private fun applyOp(userId: String, op: JsonObject): SyncConflictJson? {
        val type = op.str("entity_type", "entityType").orEmpty()
        val id = op.str("entity_id", "entityId").orEmpty()
        val change = op.str("change_type", "changeType") ?: "upsert"
        val base = op.long("base_server_version", "baseServerVersion")
        val payload = op.obj("payload")
        if (id.isBlank()) return conflict(type, id, null, 0, "invalid_operation")
        if (change != "upsert" && change != "delete") return conflict(type, id, null, 0, "invalid_change_type")
        val delete = change == "delete"
        return when (type) {
            "map_marker" -> if (delete) deleteMarkerOp(userId, id, base) else upsertMarkerOp(userId, id, base, payload)
            "map_marker_resource" -> if (delete) deleteResourceOp(userId, id, base) else upsertResourceOp(userId, id, base, payload)
            "map_marker_media" -> if (delete) deleteLinkOp(userId, id, base) else upsertLinkOp(userId, id, base, payload)
            "media_asset" -> if (delete) deleteMediaOp(userId, id, base) else upsertMediaOp(userId, id, base, payload)
            "user_profile" -> if (delete) conflict(type, id, null, 0, "unsupported") else upsertProfileOp(userId, id, base, payload)
            else -> conflict(type, id, null, 0, "unsupported_entity_type")
        }
    }

    private fun conflict(type: String, id: String, payload: JsonElement?, version: Long, reason: String) =
        SyncConflictJson(type, id, payload ?: JsonNull, version, reason)

    private fun upsertMarkerOp(userId: String, id: String, base: Long?, p: JsonObject?): SyncConflictJson? {
        val existing = markers[id]
        if (existing != null) {
            val current = if (existing.deleted) null else markerPayload(existing)
            if (existing.ownerId != userId) {
                return conflict("map_marker", id, current?.takeIf { audienceOf(existing).contains(userId) }, existing.serverVersion, "forbidden")
            }
            if (existing.deleted && base != null) return conflict("map_marker", id, null, existing.serverVersion, "deleted")
            if (!existing.deleted && base != null && base != existing.serverVersion) {
                return conflict("map_marker", id, current, existing.serverVersion, "version_mismatch")
            }
        }
        val invalid = { conflict("map_marker", id, existing?.takeIf { !it.deleted }?.let { markerPayload(it) }, existing?.serverVersion ?: 0, "invalid_payload") }
        if (p == null) return invalid()
        val kind = p.str("kind") ?: return invalid()
        val updatedAt = p.str("updated_at", "updatedAt") ?: return invalid()
        val visibility = p.str("visibility") ?: "private"
        if (visibility !in VISIBILITIES) return invalid()
        val teamId = p.str("team_id", "teamId")
        if (visibility == "team" && !isMember(userId, teamId)) {
            return conflict("map_marker", id, existing?.takeIf { !it.deleted }?.let { markerPayload(it) }, existing?.serverVersion ?: 0, "team_forbidden")
        }
        val location = p.obj("location")
        val t = nowText()
        val before = existing?.takeIf { !it.deleted }?.let { audienceOf(it) }
        val m = existing ?: StoredMarker(id = id, ownerId = userId, updatedAt = updatedAt, createdAt = t, ordinal = nextOrdinal++)
        m.kind = kind
        m.title = p.str("title")
        m.note = p.str("note")
        m.visibility = visibility
        m.lat = location?.double("lat")
        m.lon = location?.double("lon", "lng")
        m.geometry = p.element("geometry")
        m.activity = p.str("activity")
        m.district = p.str("district")
        m.nearestSettlement = p.str("nearest_settlement", "nearestSettlement")
        m.eventAt = p.str("event_at", "eventAt")
        m.weatherSnapshot = p.element("weather_snapshot", "weatherSnapshot")
        m.teamId = teamId
        m.updatedAt = updatedAt
        m.deleted = false
        markers[id] = m
        saveMarker(m, before)
        return null
    }

    /** Bumps the version of [m] and records the change, with deletes for those who lost sight of it. */
    private fun saveMarker(m: StoredMarker, before: Audience?) {
        m.serverVersion++
        val after = audienceOf(m)
        record("map_marker", m.id, "upsert", m.serverVersion, markerPayload(m), after)
        if (before == null) return
        val lost = before.minus(after)
        if (!lost.isEmpty()) {
            record("map_marker", m.id, "delete", m.serverVersion, null, lost)
            liveResources(m.id).forEach { record("map_marker_resource", it.id, "delete", it.serverVersion, null, lost) }
            liveLinks(m.id).forEach { record("map_marker_media", it.id, "delete", it.serverVersion, null, lost) }
        }
        val gained = after.minus(before)
        if (!gained.isEmpty()) {
            liveResources(m.id).forEach { record("map_marker_resource", it.id, "upsert", it.serverVersion, resourcePayload(it), gained) }
            liveLinks(m.id).forEach { record("map_marker_media", it.id, "upsert", it.serverVersion, linkPayload(it), gained) }
        }
    }

    private fun deleteMarkerOp(userId: String, id: String, base: Long?): SyncConflictJson? {
        val m = markers[id] ?: return null
        if (m.deleted) return null
        if (m.ownerId != userId) return conflict("map_marker", id, markerPayload(m).takeIf { audienceOf(m).contains(userId) }, m.serverVersion, "forbidden")
        if (base != null && base != m.serverVersion) return conflict("map_marker", id, markerPayload(m), m.serverVersion, "version_mismatch")
        tombstoneMarker(m)
        return null
    }

    /** Deletes [m] with its resources and media links (cascade), each with its own delete change. */
    private fun tombstoneMarker(m: StoredMarker) {
        val audience = audienceOf(m)
        val t = nowText()
        liveResources(m.id).forEach {
            it.deleted = true; it.serverVersion++; it.updatedAt = t
            record("map_marker_resource", it.id, "delete", it.serverVersion, null, audience)
        }
        liveLinks(m.id).forEach {
            it.deleted = true; it.serverVersion++; it.updatedAt = t
            record("map_marker_media", it.id, "delete", it.serverVersion, null, audience)
        }
        m.deleted = true
        m.serverVersion++
        m.updatedAt = t
        record("map_marker", m.id, "delete", m.serverVersion, null, audience)
    }

    /** The marker [markerId] when [userId] may write children of it, else null. */
    private fun writableMarker(userId: String, markerId: String?): StoredMarker? =
        markerId?.let { markers[it] }?.takeIf { !it.deleted && it.ownerId == userId }

    private fun upsertResourceOp(userId: String, id: String, base: Long?, p: JsonObject?): SyncConflictJson? {
        val existing = resources[id]
        val current = existing?.takeIf { !it.deleted }?.let { resourcePayload(it) }
        if (existing != null) {
            if (existing.ownerId != userId) return conflict("map_marker_resource", id, null, existing.serverVersion, "forbidden")
            if (existing.deleted && base != null) return conflict("map_marker_resource", id, null, existing.serverVersion, "deleted")
            if (!existing.deleted && base != null && base != existing.serverVersion) {
                return conflict("map_marker_resource", id, current, existing.serverVersion, "version_mismatch")
            }
        }
        val species = p?.str("species")
        val updatedAt = p?.str("updated_at", "updatedAt")
        if (p == null || species == null || updatedAt == null) {
            return conflict("map_marker_resource", id, current, existing?.serverVersion ?: 0, "invalid_payload")
        }
        val marker = writableMarker(userId, p.str("marker_id", "markerId"))
            ?: return conflict("map_marker_resource", id, current, existing?.serverVersion ?: 0, "marker_not_found")
        val r = existing ?: StoredResource(id = id, markerId = marker.id, ownerId = userId, species = species, updatedAt = updatedAt, ordinal = nextOrdinal++)
        r.markerId = marker.id
        r.species = species
        r.quantity = p.long("quantity")?.toInt() ?: 1
        r.age = p.str("age")
        r.sex = p.str("sex")
        r.harvested = p.bool("harvested") ?: false
        r.gameCategory = p.str("game_category", "gameCategory")
        r.updatedAt = updatedAt
        r.deleted = false
        r.serverVersion++
        resources[id] = r
        record("map_marker_resource", id, "upsert", r.serverVersion, resourcePayload(r), audienceOf(marker))
        return null
    }

    private fun deleteResourceOp(userId: String, id: String, base: Long?): SyncConflictJson? {
        val r = resources[id]?.takeIf { !it.deleted } ?: return null
        if (r.ownerId != userId) return conflict("map_marker_resource", id, null, r.serverVersion, "forbidden")
        if (base != null && base != r.serverVersion) return conflict("map_marker_resource", id, resourcePayload(r), r.serverVersion, "version_mismatch")
        r.deleted = true
        r.serverVersion++
        r.updatedAt = nowText()
        record("map_marker_resource", id, "delete", r.serverVersion, null, markers[r.markerId]?.let { audienceOf(it) } ?: Audience(users = setOf(userId)))
        return null
    }

    private fun upsertLinkOp(userId: String, id: String, base: Long?, p: JsonObject?): SyncConflictJson? {
        val existing = links[id]
        val current = existing?.takeIf { !it.deleted }?.let { linkPayload(it) }
        if (existing != null) {
            if (existing.ownerId != userId) return conflict("map_marker_media", id, null, existing.serverVersion, "forbidden")
            if (existing.deleted && base != null) return conflict("map_marker_media", id, null, existing.serverVersion, "deleted")
            if (!existing.deleted && base != null && base != existing.serverVersion) {
                return conflict("map_marker_media", id, current, existing.serverVersion, "version_mismatch")
            }
        }
        val mediaId = p?.str("media_id", "mediaId")
        val updatedAt = p?.str("updated_at", "updatedAt")
        if (p == null || mediaId == null || updatedAt == null) {
            return conflict("map_marker_media", id, current, existing?.serverVersion ?: 0, "invalid_payload")
        }
        val marker = writableMarker(userId, p.str("marker_id", "markerId"))
            ?: return conflict("map_marker_media", id, current, existing?.serverVersion ?: 0, "marker_not_found")
        if (media[mediaId]?.takeIf { !it.deleted && it.ownerId == userId } == null) {
            return conflict("map_marker_media", id, current, existing?.serverVersion ?: 0, "media_not_found")
        }
        val l = existing ?: StoredMediaLink(id = id, markerId = marker.id, mediaId = mediaId, ownerId = userId, updatedAt = updatedAt)
        l.markerId = marker.id
        l.mediaId = mediaId
        l.position = p.long("position")?.toInt() ?: 0
        l.updatedAt = updatedAt
        l.deleted = false
        l.serverVersion++
        links[id] = l
        record("map_marker_media", id, "upsert", l.serverVersion, linkPayload(l), audienceOf(marker))
        return null
    }

    private fun deleteLinkOp(userId: String, id: String, base: Long?): SyncConflictJson? {
        val l = links[id]?.takeIf { !it.deleted } ?: return null
        if (l.ownerId != userId) return conflict("map_marker_media", id, null, l.serverVersion, "forbidden")
        if (base != null && base != l.serverVersion) return conflict("map_marker_media", id, linkPayload(l), l.serverVersion, "version_mismatch")
        l.deleted = true
        l.serverVersion++
        l.updatedAt = nowText()
        record("map_marker_media", id, "delete", l.serverVersion, null, markers[l.markerId]?.let { audienceOf(it) } ?: Audience(users = setOf(userId)))
        return null
    }

    private fun upsertMediaOp(userId: String, id: String, base: Long?, p: JsonObject?): SyncConflictJson? {
        val a = media[id]?.takeIf { it.ownerId == userId && !it.deleted }
            ?: return conflict("media_asset", id, null, 0, "media_not_found")
        if (base != null && base != a.serverVersion) return conflict("media_asset", id, mediaPayload(a), a.serverVersion, "version_mismatch")
        val mime = p?.str("mime_type", "mimeType")
        val size = p?.long("size_bytes", "sizeBytes")
        val status = p?.str("upload_status", "uploadStatus", "status")
        val updatedAt = p?.str("updated_at", "updatedAt")
        if (p == null || mime == null || size == null || status == null || updatedAt == null) {
            return conflict("media_asset", id, mediaPayload(a), a.serverVersion, "invalid_payload")
        }
        a.mimeType = mime
        a.sizeBytes = size
        a.uploadStatus = if (a.bytes != null) "uploaded" else status
        a.storageKey = p.str("storage_key", "storageKey") ?: a.storageKey
        a.checksumSha256 = p.str("checksum_sha256", "checksumSha256") ?: a.checksumSha256
        a.updatedAt = updatedAt
        a.serverVersion++
        record("media_asset", id, "upsert", a.serverVersion, mediaPayload(a), Audience(users = setOf(userId)))
        return null
    }

    private fun deleteMediaOp(userId: String, id: String, base: Long?): SyncConflictJson? {
        val a = media[id]?.takeIf { !it.deleted } ?: return null
        if (a.ownerId != userId) return conflict("media_asset", id, null, a.serverVersion, "forbidden")
        if (base != null && base != a.serverVersion) return conflict("media_asset", id, mediaPayload(a), a.serverVersion, "version_mismatch")
        a.deleted = true
        a.serverVersion++
        a.updatedAt = nowText()
        record("media_asset", id, "delete", a.serverVersion, null, Audience(users = setOf(userId)))
        return null
    }

    private fun upsertProfileOp(userId: String, id: String, base: Long?, p: JsonObject?): SyncConflictJson? {
        val u = requireUser(userId)
        if (id != userId) return conflict("user_profile", id, null, 0, "forbidden")
        if (base != null && base != u.serverVersion) return conflict("user_profile", id, profilePayload(u), u.serverVersion, "version_mismatch")
        if (p == null) return conflict("user_profile", id, profilePayload(u), u.serverVersion, "invalid_payload")
        setDisplayName(u, p.str("display_name", "displayName")?.trim()?.ifEmpty { null })
        return null
    }

    // =====================================================================================
    // Sync: pull and the change feed
    // =====================================================================================

    internal fun pull(userId: String, since: Long, limit: Int): SyncPullResponseJson = synchronized(lock) {
        requireUser(userId)
        val pageSize = limit.coerceIn(1, 1000)
        val page = ArrayList<StoredChange>()
        var hasMore = false
        for (c in changes) {
            if (c.serverSeq <= since || !c.audience.contains(userId)) continue
            if (page.size == pageSize) { hasMore = true; break }
            page += c
        }
        val cursor = if (hasMore) page.last().serverSeq else maxOf(lastSeq, since)
        SyncPullResponseJson(
            page.map { SyncChangeJson(it.serverSeq, it.entityType, it.entityId, it.changeType, it.serverVersion, it.updatedAt, it.payload ?: JsonNull) },
            hasMore, cursor,
        )
    }

    private fun record(type: String, id: String, changeType: String, version: Long, payload: JsonElement?, audience: Audience) {
        changes += StoredChange(++lastSeq, type, id, changeType, version, nowText(), payload, audience)
    }

    /** Who can see [m] now (its deleted flag aside): the owner, the team for "team", everybody for "public". */
    private fun audienceOf(m: StoredMarker): Audience = when {
        m.visibility == "public" -> Audience(all = true)
        m.visibility == "team" && m.teamId != null ->
            Audience(users = (teams[m.teamId]?.members?.map { it.userId }.orEmpty() + m.ownerId).toSet())
        else -> Audience(users = setOf(m.ownerId))
    }

    private fun JsonObjectBuilder.putJson(key: String, value: JsonElement?) = put(key, value ?: JsonNull)

    private fun markerPayload(m: StoredMarker): JsonObject = buildJsonObject {
        put("kind", m.kind)
        put("updated_at", m.updatedAt)
        put("title", m.title)
        put("note", m.note)
        put("visibility", m.visibility)
        putJson("location", m.location()?.let { buildJsonObject { put("lat", it.lat); put("lon", it.lon) } })
        putJson("geometry", m.geometry)
        put("activity", m.activity)
        put("district", m.district)
        put("nearest_settlement", m.nearestSettlement)
        put("event_at", m.eventAt)
        putJson("weather_snapshot", m.weatherSnapshot)
        put("team_id", m.teamId)
    }

    private fun resourcePayload(r: StoredResource): JsonObject = buildJsonObject {
        put("marker_id", r.markerId)
        put("species", r.species)
        put("quantity", r.quantity)
        put("age", r.age)
        put("sex", r.sex)
        put("harvested", r.harvested)
        put("game_category", r.gameCategory)
        put("updated_at", r.updatedAt)
    }

    private fun linkPayload(l: StoredMediaLink): JsonObject = buildJsonObject {
        put("marker_id", l.markerId)
        put("media_id", l.mediaId)
        put("position", l.position)
        put("updated_at", l.updatedAt)
    }

    private fun mediaPayload(a: StoredMedia): JsonObject = buildJsonObject {
        put("mime_type", a.mimeType)
        put("size_bytes", a.sizeBytes)
        put("upload_status", a.uploadStatus)
        put("storage_key", a.storageKey)
        put("checksum_sha256", a.checksumSha256)
        put("updated_at", a.updatedAt)
    }

    private fun profilePayload(u: StoredUser): JsonObject = buildJsonObject {
        put("display_name", u.displayName)
        put("updated_at", u.updatedAt)
    }

    // =====================================================================================
    // Media
    // =====================================================================================

    internal fun createUploadSession(userId: String, body: JsonObject): UploadSessionJson = synchronized(lock) {
        requireUser(userId)
        val mime = body.str("mime_type", "mimeType")?.trim().orEmpty()
        val size = body.long("size_bytes", "sizeBytes") ?: -1
        if (!mime.startsWith("image/")) throw ApiException(415, "Неподдерживаемый тип", "Можно загружать только изображения")
        if (size <= 0) throw ApiException(400, "Некорректный размер", "size_bytes должен быть больше нуля")
        if (size > MAX_MEDIA_BYTES) throw ApiException(413, "Файл слишком большой", "Максимальный размер фото — ${MAX_MEDIA_BYTES / (1024 * 1024)} МБ")
        val expires = now().plus(uploadUrlLifetime)
        val a = StoredMedia(
            id = UUID.randomUUID().toString(), ownerId = userId, mimeType = mime, sizeBytes = size,
            updatedAt = nowText(), uploadToken = randomToken(), uploadExpiresAt = expires,
        )
        a.storageKey = "media/$userId/${a.id}"
        media[a.id] = a
        UploadSessionJson(a.id, "${publicRoot()}/v1/media/blobs/${a.id}?upload_token=${a.uploadToken}", expires.toString())
    }

    /** Takes the bytes sent to an upload URL. */
    internal fun receiveUpload(mediaId: String, uploadToken: String?, bytes: ByteArray): Unit = synchronized(lock) {
        val a = media[mediaId]?.takeIf { !it.deleted } ?: throw ApiException(404, "Загрузка не найдена", "Неизвестный media_id")
        if (uploadToken != a.uploadToken || !a.uploadExpiresAt.isAfter(now())) {
            throw ApiException(403, "Ссылка недействительна", "Ссылка для загрузки неверна или истекла")
        }
        if (bytes.isEmpty()) throw ApiException(400, "Пустой файл", "Тело запроса пустое")
        if (bytes.size > MAX_MEDIA_BYTES) throw ApiException(413, "Файл слишком большой", "Максимальный размер фото — ${MAX_MEDIA_BYTES / (1024 * 1024)} МБ")
        a.bytes = bytes.copyOf()
        a.sizeBytes = bytes.size.toLong()
        a.checksumSha256 = sha256Hex(bytes)
        a.uploadStatus = "uploaded"
        a.updatedAt = nowText()
    }

    /** The bytes and MIME type behind a signed download URL. */
    internal fun download(mediaId: String, expires: String?, signature: String?): Pair<ByteArray, String> = synchronized(lock) {
        val exp = expires?.toLongOrNull()
        if (exp == null || signature == null || signature != sign(mediaId, exp) || exp < now().epochSecond) {
            throw ApiException(403, "Ссылка недействительна", "Ссылка на файл неверна или истекла")
        }
        val a = media[mediaId]?.takeIf { !it.deleted } ?: throw ApiException(404, "Файл не найден", "Файл не найден")
        val bytes = a.bytes ?: throw ApiException(404, "Файл не загружен", "Файл ещё не загружен")
        bytes to a.mimeType
    }

    internal fun downloadUrl(userId: String, mediaId: String): DownloadUrlJson = synchronized(lock) {
        val a = media[mediaId]?.takeIf { !it.deleted && it.bytes != null && canSeeMedia(userId, it) }
            ?: throw ApiException(404, "Файл не найден", "Файл не найден или недоступен")
        val exp = now().plus(downloadUrlLifetime)
        DownloadUrlJson(signedUrl(a.id, exp.epochSecond), exp.toString())
    }

    private fun canSeeMedia(userId: String, a: StoredMedia): Boolean = a.ownerId == userId ||
        links.values.any { l -> !l.deleted && l.mediaId == a.id && markers[l.markerId]?.let { !it.deleted && audienceOf(it).contains(userId) } == true }

    private fun downloadUrlOf(a: StoredMedia): String? {
        if (a.deleted || a.bytes == null) return null
        return signedUrl(a.id, now().plus(downloadUrlLifetime).epochSecond)
    }

    private fun signedUrl(mediaId: String, exp: Long) = "${publicRoot()}/v1/media/blobs/$mediaId?expires=$exp&signature=${sign(mediaId, exp)}"

    private fun sign(mediaId: String, exp: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(urlSecret, "HmacSHA256"))
        return mac.doFinal("$mediaId:$exp".toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
    }

    // =====================================================================================
    // For tests: act as another user or as the server operator (no HTTP)
    // =====================================================================================

    /** Creates an account directly; returns its user id. */
    fun createUser(email: String, password: String = "password123", displayName: String? = null): String = synchronized(lock) {
        require(userByEmail(email) == null) { "user $email exists" }
        newUser(email, password, displayName).id
    }

    /** Issues a fresh token pair for [userId], as a login would. */
    fun issueTokens(userId: String): IssuedTokens = synchronized(lock) { requireUser(userId); issue(userId) }

    /** Makes every access token (of [userId], or of everybody) expire now; the next call with one answers 401. */
    fun expireAccessTokens(userId: String? = null): Unit = synchronized(lock) {
        accessTokens.values.filter { userId == null || it.userId == userId }.forEach { it.expiresAt = now().minusSeconds(1) }
    }

    /** Revokes every refresh token (of [userId], or of everybody); a refresh with one answers 401. */
    fun revokeRefreshTokens(userId: String? = null): Unit = synchronized(lock) {
        refreshTokens.values.filter { userId == null || it.userId == userId }.forEach { it.revoked = true }
    }

    /** Makes one refresh token expire now. */
    fun expireRefreshToken(refreshToken: String): Unit = synchronized(lock) {
        refreshTokens[refreshToken]?.expiresAt = now().minusSeconds(1)
    }

    fun users(): List<StoredUser> = synchronized(lock) { users.values.map { it.copy() } }
    fun user(userId: String): StoredUser? = synchronized(lock) { users[userId]?.copy() }
    fun userByEmailAddress(email: String): StoredUser? = synchronized(lock) { userByEmail(email)?.copy() }

    /** Renames a user as PATCH /me would (bumps the user_profile feed). */
    fun renameUser(userId: String, displayName: String?): Unit = synchronized(lock) { setDisplayName(requireUser(userId), displayName) }

    fun teams(): List<StoredTeam> = synchronized(lock) { teams.values.map { it.copy() } }
    fun team(teamId: String): StoredTeam? = synchronized(lock) { teams[teamId]?.copy() }

    /** Creates a team owned by [ownerId]; returns its id. */
    fun createTeam(ownerId: String, name: String): String = synchronized(lock) { newTeam(requireUser(ownerId), name).id }

    /** Adds [userId] to the team as a member (as joining by invite code would). */
    fun addTeamMember(teamId: String, userId: String): Unit = synchronized(lock) {
        val t = teams[teamId] ?: error("no team $teamId")
        if (t.members.none { it.userId == userId }) addMember(t, requireUser(userId), "member")
    }

    /** Removes [userId] from the team (the owner cannot be removed). */
    fun removeTeamMember(teamId: String, userId: String): Unit = synchronized(lock) {
        val t = teams[teamId] ?: error("no team $teamId")
        require(t.ownerId != userId) { "the owner cannot be removed" }
        t.members = t.members.filter { it.userId != userId }
        fixDefault(userId)
    }

    fun markers(): List<StoredMarker> = synchronized(lock) { markers.values.map { it.copy() } }
    fun marker(markerId: String): StoredMarker? = synchronized(lock) { markers[markerId]?.copy() }
    fun resources(markerId: String? = null): List<StoredResource> = synchronized(lock) {
        resources.values.filter { markerId == null || it.markerId == markerId }.map { it.copy() }
    }
    fun mediaLinks(markerId: String? = null): List<StoredMediaLink> = synchronized(lock) {
        links.values.filter { markerId == null || it.markerId == markerId }.map { it.copy() }
    }
    fun media(): List<StoredMedia> = synchronized(lock) { media.values.map { it.copy() } }
    fun mediaBytes(mediaId: String): ByteArray? = synchronized(lock) { media[mediaId]?.bytes?.copyOf() }
    fun changes(): List<StoredChange> = synchronized(lock) { changes.toList() }
    fun lastServerSeq(): Long = synchronized(lock) { lastSeq }

    /**
     * Creates a marker of [ownerId] on the server, as that user's push would; returns its id.
     * The change enters the feed of everybody who can see it.
     */
    fun createMarker(
        ownerId: String,
        title: String?,
        lat: Double,
        lon: Double,
        visibility: String = "private",
        teamId: String? = null,
        activity: String? = null,
        note: String? = null,
        eventAt: String? = null,
        id: String = UUID.randomUUID().toString(),
    ): String = synchronized(lock) {
        requireUser(ownerId)
        require(visibility in VISIBILITIES) { "visibility $visibility" }
        require(markers[id] == null) { "marker $id exists" }
        val t = nowText()
        val m = StoredMarker(
            id = id, ownerId = ownerId, title = title, note = note, visibility = visibility, lat = lat, lon = lon,
            activity = activity, eventAt = eventAt, teamId = teamId, updatedAt = t, createdAt = t, ordinal = nextOrdinal++,
        )
        markers[id] = m
        saveMarker(m, null)
        id
    }

    /** Changes a marker on the server ([change] edits the live record), bumping its version and feed. */
    fun updateMarker(markerId: String, change: (StoredMarker) -> Unit): Long = synchronized(lock) {
        val m = markers[markerId]?.takeIf { !it.deleted } ?: error("no marker $markerId")
        val before = audienceOf(m)
        change(m)
        m.updatedAt = nowText()
        saveMarker(m, before)
        m.serverVersion
    }

    /** Deletes a marker on the server with its resources and photo links. */
    fun deleteMarker(markerId: String): Unit = synchronized(lock) {
        tombstoneMarker(markers[markerId]?.takeIf { !it.deleted } ?: error("no marker $markerId"))
    }

    /** Adds a resource (species entry) to a marker on the server; returns its id. */
    fun addResource(markerId: String, species: String, quantity: Int = 1, gameCategory: String? = null, harvested: Boolean = false): String =
        synchronized(lock) {
            val m = markers[markerId]?.takeIf { !it.deleted } ?: error("no marker $markerId")
            val r = StoredResource(
                id = UUID.randomUUID().toString(), markerId = markerId, ownerId = m.ownerId, species = species,
                quantity = quantity, harvested = harvested, gameCategory = gameCategory, updatedAt = nowText(), ordinal = nextOrdinal++,
            )
            r.serverVersion++
            resources[r.id] = r
            record("map_marker_resource", r.id, "upsert", r.serverVersion, resourcePayload(r), audienceOf(m))
            r.id
        }

    /** Stores an uploaded photo of the marker's owner and links it to the marker; returns the link id. */
    fun attachPhoto(markerId: String, bytes: ByteArray, mimeType: String = "image/jpeg"): String = synchronized(lock) {
        val m = markers[markerId]?.takeIf { !it.deleted } ?: error("no marker $markerId")
        val t = nowText()
        val a = StoredMedia(
            id = UUID.randomUUID().toString(), ownerId = m.ownerId, mimeType = mimeType, sizeBytes = bytes.size.toLong(),
            uploadStatus = "uploaded", checksumSha256 = sha256Hex(bytes), updatedAt = t, bytes = bytes.copyOf(),
            uploadToken = randomToken(), uploadExpiresAt = now(),
        )
        a.storageKey = "media/${m.ownerId}/${a.id}"
        a.serverVersion++
        media[a.id] = a
        record("media_asset", a.id, "upsert", a.serverVersion, mediaPayload(a), Audience(users = setOf(m.ownerId)))
        val l = StoredMediaLink(
            id = UUID.randomUUID().toString(), markerId = markerId, mediaId = a.id, ownerId = m.ownerId,
            position = liveLinks(markerId).size, updatedAt = t,
        )
        l.serverVersion++
        links[l.id] = l
        record("map_marker_media", l.id, "upsert", l.serverVersion, linkPayload(l), audienceOf(m))
        l.id
    }

    // ---- helpers ----

    private fun randomToken(): String {
        val b = ByteArray(24)
        random.nextBytes(b)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private const val MIN_PASSWORD = 8
        /** Wrong old passwords allowed per window (the client retries each 401 once after a refresh). */
        private const val PASSWORD_ATTEMPTS = 10
        private val PASSWORD_WINDOW: Duration = Duration.ofMinutes(15)
        private const val INVITE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val VISIBILITIES = setOf("private", "team", "public")
        const val MAX_MEDIA_BYTES = 20L * 1024 * 1024

        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
