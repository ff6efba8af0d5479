// Stand-in for the app's backend API server, for tests and the local start (not part of the app).
// This file: the JSON shapes the server sends (keys as the app's DTOs in guide.puff.shared.api
// read them) and the lenient readers of request bodies.
package stubs.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** An error answered as a problem JSON `{title, detail}` with [status]. */
class ApiException(val status: Int, val title: String, val detail: String? = null) : RuntimeException(detail ?: title)

/** Responses carry every declared key, nulls included, and nothing else. */
internal val wireJson = Json { encodeDefaults = true; explicitNulls = true }

/** Requests: unknown keys, absent keys and nulls are all accepted. */
internal val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }

@Serializable
data class ProblemJson(val title: String, val detail: String?)

@Serializable
data class TokensJson(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
)

@Serializable
data class ProfileJson(
    val id: String,
    val email: String,
    @SerialName("display_name") val displayName: String?,
    @SerialName("last_server_seq") val lastServerSeq: Long,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
)

@Serializable
data class TeamSummaryJson(
    val id: String,
    val name: String,
    @SerialName("owner_id") val ownerId: String,
    @SerialName("member_count") val memberCount: Int,
    val role: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("is_default") val isDefault: Boolean,
)

@Serializable
data class TeamJson(
    val id: String,
    val name: String,
    @SerialName("owner_id") val ownerId: String,
    @SerialName("invite_code") val inviteCode: String,
    val members: List<TeamMemberJson>,
)

@Serializable
data class TeamMemberJson(
    @SerialName("user_id") val userId: String,
    val email: String,
    @SerialName("display_name") val displayName: String?,
    val role: String,
    @SerialName("joined_at") val joinedAt: String,
)

@Serializable
data class GeoPointJson(val lat: Double, val lon: Double)

@Serializable
data class MarkerSummaryJson(
    val id: String,
    val kind: String,
    @SerialName("owner_id") val ownerId: String,
    val location: GeoPointJson?,
    val title: String?,
    @SerialName("fallback_species") val fallbackSpecies: String?,
    val visibility: String,
    val activity: String?,
    @SerialName("event_at") val eventAt: String?,
    @SerialName("server_version") val serverVersion: Long,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("team_id") val teamId: String?,
    @SerialName("game_categories") val gameCategories: List<String>,
)

@Serializable
data class MarkerListJson(
    val markers: List<MarkerSummaryJson>,
    @SerialName("next_cursor") val nextCursor: String?,
)

@Serializable
data class MarkerDetailJson(
    val id: String,
    val kind: String,
    @SerialName("owner_id") val ownerId: String,
    val location: GeoPointJson?,
    val title: String?,
    val note: String?,
    val visibility: String,
    val activity: String?,
    val district: String?,
    @SerialName("nearest_settlement") val nearestSettlement: String?,
    @SerialName("event_at") val eventAt: String?,
    @SerialName("weather_snapshot") val weatherSnapshot: JsonElement?,
    @SerialName("server_version") val serverVersion: Long,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("team_id") val teamId: String?,
    val resources: List<MarkerResourceJson>,
    val media: List<MarkerMediaJson>,
    @SerialName("created_at") val createdAt: String?,
    @SerialName("owner_name") val ownerName: String?,
)

@Serializable
data class MarkerResourceJson(
    val id: String,
    val species: String,
    val quantity: Int,
    val age: String?,
    val sex: String?,
    val harvested: Boolean,
    @SerialName("game_category") val gameCategory: String?,
    @SerialName("server_version") val serverVersion: Long,
    @SerialName("updated_at") val updatedAt: String,
)

@Serializable
data class MarkerMediaJson(
    val id: String,
    @SerialName("media_id") val mediaId: String,
    val position: Int,
    @SerialName("download_url") val downloadUrl: String?,
    @SerialName("server_version") val serverVersion: Long,
    @SerialName("updated_at") val updatedAt: String,
)

@Serializable
data class SyncPushResponseJson(
    val applied: Int,
    val conflicts: List<SyncConflictJson>,
    @SerialName("new_last_server_seq") val newLastServerSeq: Long,
)

@Serializable
data class SyncConflictJson(
    @SerialName("entity_type") val entityType: String,
    @SerialName("entity_id") val entityId: String,
    @SerialName("server_payload") val serverPayload: JsonElement?,
    @SerialName("server_version") val serverVersion: Long,
    val reason: String,
)

@Serializable
data class SyncPullResponseJson(
    val changes: List<SyncChangeJson>,
    @SerialName("has_more") val hasMore: Boolean,
    @SerialName("new_last_server_seq") val newLastServerSeq: Long,
)

@Serializable
data class SyncChangeJson(
    @SerialName("server_seq") val serverSeq: Long,
    @SerialName("entity_type") val entityType: String,
    @SerialName("entity_id") val entityId: String,
    @SerialName("change_type") val changeType: String,
    @SerialName("server_version") val serverVersion: Long,
    @SerialName("updated_at") val updatedAt: String,
    val payload: JsonElement?,
)

@Serializable
data class UploadSessionJson(
    @SerialName("media_id") val mediaId: String,
    @SerialName("upload_url") val uploadUrl: String,
    @SerialName("expires_at") val expiresAt: String,
)

@Serializable
data class DownloadUrlJson(
    @SerialName("download_url") val downloadUrl: String,
    @SerialName("expires_at") val expiresAt: String,
)

@Serializable
data class WeatherJson(
    val current: WeatherCurrentJson,
    val daily: List<WeatherDailyJson>,
    @SerialName("fetched_at") val fetchedAt: String,
)

@Serializable
data class WeatherCurrentJson(
    @SerialName("temperature_c") val temperatureC: Double,
    @SerialName("wind_speed_ms") val windSpeedMs: Double,
    @SerialName("precipitation_mm") val precipitationMm: Double,
    @SerialName("weather_code") val weatherCode: Int,
)

@Serializable
data class WeatherDailyJson(
    val date: String,
    @SerialName("temperature_max_c") val temperatureMaxC: Double,
    @SerialName("temperature_min_c") val temperatureMinC: Double,
    @SerialName("precipitation_sum_mm") val precipitationSumMm: Double,
    @SerialName("weather_code") val weatherCode: Int,
)

@Serializable
data class ReverseGeocodeJson(
    val district: String?,
    @SerialName("nearest_settlement") val nearestSettlement: String?,
)

@Serializable
data class RegionSummaryJson(
    val code: String,
    @SerialName("name_ru") val nameRu: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    val version: String,
)

@Serializable
data class RegionDetailJson(
    val code: String,
    @SerialName("name_ru") val nameRu: String,
    @SerialName("pmtiles_url") val pmtilesUrl: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    val version: String,
    val boundary: JsonElement?,
)

// ---- lenient readers: a key may be absent or null; several spellings are tried in order ----

internal fun parseObject(text: String): JsonObject {
    val element = try {
        lenientJson.parseToJsonElement(text.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(400, "Некорректный запрос", "Тело запроса не является JSON")
    }
    return element as? JsonObject ?: throw ApiException(400, "Некорректный запрос", "Ожидался JSON-объект")
}

private fun JsonObject.firstPresent(keys: Array<out String>): JsonElement? =
    keys.firstNotNullOfOrNull { k -> this[k]?.takeUnless { it is JsonNull } }

internal fun JsonObject.str(vararg keys: String): String? =
    (firstPresent(keys) as? JsonPrimitive)?.let { if (it.isString) it.content else it.contentOrNull }

internal fun JsonObject.long(vararg keys: String): Long? =
    (firstPresent(keys) as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }

internal fun JsonObject.double(vararg keys: String): Double? =
    (firstPresent(keys) as? JsonPrimitive)?.doubleOrNull

internal fun JsonObject.bool(vararg keys: String): Boolean? =
    (firstPresent(keys) as? JsonPrimitive)?.booleanOrNull

internal fun JsonObject.obj(vararg keys: String): JsonObject? = firstPresent(keys) as? JsonObject

/** The value of a JSON-typed field: null when absent or JSON null. */
internal fun JsonObject.element(vararg keys: String): JsonElement? = firstPresent(keys)
