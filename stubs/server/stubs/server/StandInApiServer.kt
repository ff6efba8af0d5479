// Stand-in for the app's backend API server, for tests and the local start (not part of the app).
// A small in-memory Ktor (CIO) server that does the real work for every call the client makes:
// accounts and expiring tokens, the current user, teams, markers, sync push/pull, media, map regions
// with PMTiles archives (byte ranges), weather and reverse geocoding. Usage:
// `val server = StandInApiServer().start()`, then `server.baseUrl` (http://127.0.0.1:PORT/v1),
// and `server.stop()`. The methods inherited from
// StandInBackend let a test act as another user or as the server operator without HTTP.
package stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.hooks.ResponseBodyReadyForSend
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.request.uri
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CopyOnWriteArrayList

class StandInApiServer(
    /** Port to listen on; 0 picks a free one. */
    private val requestedPort: Int = 0,
    /** Interface to listen on. */
    private val host: String = "127.0.0.1",
) : StandInBackend() {

    private var server: EmbeddedServer<*, *>? = null

    /** The port listened on, once started. */
    @Volatile var port: Int = -1
        private set

    /**
     * Scheme, host and port put in absolute URLs of answers (pmtiles_url, upload_url, download_url);
     * null uses the address listened on.
     */
    @Volatile var publicUrlRoot: String? = null

    /** `http://127.0.0.1:PORT/v1`. */
    val baseUrl: String get() = "http://$host:$port/v1"

    override fun publicRoot(): String = publicUrlRoot ?: "http://$host:$port"

    private class Fault(val method: String, val path: String, val status: Int, var remaining: Int)
    private val faults = CopyOnWriteArrayList<Fault>()
    private val requests = CopyOnWriteArrayList<String>()

    fun start(): StandInApiServer {
        check(server == null) { "already started" }
        val s = embeddedServer(CIO, port = requestedPort, host = host) { module() }
        s.start(wait = false)
        port = runBlocking { s.engine.resolvedConnectors().first().port }
        server = s
        return this
    }

    fun stop() {
        server?.stop(gracePeriodMillis = 0, timeoutMillis = 2_000)
        server = null
    }

    /**
     * The next [times] requests whose method is [method] and whose path after `/v1`, without the
     * query, is [path] (e.g. "/sync/push") are answered with [status] and do nothing.
     */
    fun failNext(method: String, path: String, status: Int, times: Int = 1) {
        faults += Fault(method.uppercase(), path, status, times)
    }

    /** Every request served so far, as "METHOD /v1/path?query STATUS". */
    fun requestLog(): List<String> = requests.toList()
    fun clearRequestLog() = requests.clear()

    // =====================================================================================

    private fun Application.module() {
        // Logged as each answer is about to go out, so answers that StatusPages makes of exceptions carry their status.
        install(createApplicationPlugin("RequestLog") {
            on(ResponseBodyReadyForSend) { call, content ->
                requests += "${call.request.httpMethod.value} ${call.request.uri} ${(call.response.status() ?: content.status)?.value ?: 0}"
            }
        })
        install(StatusPages) {
            exception<ApiException> { call, e -> call.respondProblem(e.status, e.title, e.detail) }
            exception<Throwable> { call, e -> call.respondProblem(500, "Ошибка сервера", e.toString()) }
        }
        intercept(ApplicationCallPipeline.Plugins) {
            val path = call.request.uri.substringBefore('?').removePrefix("/v1")
            val fault = synchronized(faults) {
                faults.firstOrNull { it.remaining > 0 && it.method == call.request.httpMethod.value && path == it.path }
                    ?.also { it.remaining-- }
            }
            if (fault != null) {
                call.respondProblem(fault.status, "Сбой (тест)", "Ответ ${fault.status} задан тестом")
                finish()
            }
        }
        routing {
            route("/v1") {
                authRoutes()
                teamRoutes()
                markerRoutes()
                mediaRoutes()
                mapRoutes()
            }
        }
    }

    private fun Route.authRoutes() {
        post("/auth/register") { call.respondJson(TokensJson.serializer(), register(body()), HttpStatusCode.Created) }
        post("/auth/login") { call.respondJson(TokensJson.serializer(), login(body())) }
        post("/auth/refresh") { call.respondJson(TokensJson.serializer(), refresh(body())) }
        get("/me") { call.respondJson(ProfileJson.serializer(), profile(user())) }
        patch("/me") { call.respondJson(ProfileJson.serializer(), patchProfile(user(), body())) }
        post("/me/password") { call.respondJson(TokensJson.serializer(), changePassword(user(), body())) }
    }

    private fun Route.teamRoutes() {
        get("/teams") { call.respondJson(ListSerializer(TeamSummaryJson.serializer()), listTeams(user())) }
        post("/teams") { call.respondJson(TeamJson.serializer(), createTeam(user(), body()), HttpStatusCode.Created) }
        post("/teams/join") { call.respondJson(TeamJson.serializer(), joinTeam(user(), body())) }
        get("/teams/{id}") { call.respondJson(TeamJson.serializer(), team(user(), param("id"))) }
        patch("/teams/{id}") { call.respondJson(TeamJson.serializer(), renameTeam(user(), param("id"), body())) }
        delete("/teams/{id}") { deleteTeam(user(), param("id")); call.respond(HttpStatusCode.NoContent) }
        post("/teams/{id}/leave") { leaveTeam(user(), param("id")); call.respond(HttpStatusCode.NoContent) }
        post("/teams/{id}/default") { makeDefault(user(), param("id")); call.respond(HttpStatusCode.NoContent) }
        post("/teams/{id}/invite-code/regenerate") { call.respondJson(TeamJson.serializer(), regenerateInvite(user(), param("id"))) }
        delete("/teams/{id}/members/{memberId}") {
            removeMember(user(), param("id"), param("memberId"))
            call.respond(HttpStatusCode.NoContent)
        }
    }

    private fun Route.markerRoutes() {
        get("/markers") {
            val q = call.request.queryParameters
            val limit = q["limit"]?.let { it.toIntOrNull() ?: throw ApiException(400, "Некорректный limit", "limit=$it") }
            call.respondJson(MarkerListJson.serializer(), listMarkers(user(), q["active_team_id"], q["cursor"], limit))
        }
        get("/markers/{id}") {
            call.respondJson(MarkerDetailJson.serializer(), markerDetail(user(), param("id"), call.request.queryParameters["active_team_id"]))
        }
        post("/sync/push") {
            val userId = user()
            val answer = push(userId, call.request.headers["Idempotency-Key"], call.receiveText())
            call.respondText(answer, JSON_TYPE)
        }
        get("/sync/pull") {
            val q = call.request.queryParameters
            val since = q["since"]?.let { it.toLongOrNull() ?: throw ApiException(400, "Некорректный since", "since=$it") } ?: 0L
            val limit = q["limit"]?.let { it.toIntOrNull() ?: throw ApiException(400, "Некорректный limit", "limit=$it") } ?: 500
            call.respondJson(SyncPullResponseJson.serializer(), pull(user(), since, limit))
        }
    }

    private fun Route.mediaRoutes() {
        // The client posts to /media/upload-sessions; the other two spellings are accepted as well.
        for (path in listOf("/media/upload-session", "/media/upload-sessions", "/media/uploads")) {
            post(path) { call.respondJson(UploadSessionJson.serializer(), createUploadSession(user(), body()), HttpStatusCode.Created) }
        }
        // upload_url: raw bytes by PUT or POST, authorised by the token in the URL (no bearer).
        val upload: suspend RoutingContext.() -> Unit = {
            receiveUpload(param("id"), call.request.queryParameters["upload_token"], call.receive<ByteArray>())
            call.respond(HttpStatusCode.NoContent)
        }
        put("/media/blobs/{id}", upload)
        post("/media/blobs/{id}", upload)
        // download_url: signed, fetchable by a plain image loader.
        get("/media/blobs/{id}") {
            val q = call.request.queryParameters
            val (bytes, mime) = download(param("id"), q["expires"], q["signature"])
            call.respondBytes(bytes, ContentType.parse(mime))
        }
        get("/media/{id}/download-url") { call.respondJson(DownloadUrlJson.serializer(), downloadUrl(user(), param("id"))) }
    }

    private fun Route.mapRoutes() {
        get("/weather") {
            user()
            val (lat, lon) = latLon()
            call.respondJson(WeatherJson.serializer(), maps.weather(lat, lon, LocalDate.ofInstant(now(), ZoneOffset.UTC), now()))
        }
        get("/geocode/reverse") {
            user()
            val (lat, lon) = latLon()
            call.respondJson(ReverseGeocodeJson.serializer(), maps.reverseGeocode(lat, lon))
        }
        get("/map/regions") { user(); call.respondJson(ListSerializer(RegionSummaryJson.serializer()), maps.list()) }
        get("/map/regions/locate") {
            user()
            val (lat, lon) = latLon()
            call.respondJson(RegionSummaryJson.serializer(), maps.locate(lat, lon))
        }
        get("/map/regions/{code}") { user(); call.respondJson(RegionDetailJson.serializer(), maps.detail(param("code"))) }
        // pmtiles_url: no bearer; a single byte range answers 206 with Content-Range.
        get("/map/files/{code}/{file}") {
            val bytes = maps.archive(param("code"), param("file"))
            val type = ContentType("application", "vnd.pmtiles")
            call.response.header(HttpHeaders.AcceptRanges, "bytes")
            val range = call.request.headers[HttpHeaders.Range]?.let { parseRange(it, bytes.size.toLong()) }
            when {
                range == null -> call.respondBytes(bytes, type)
                range.isEmpty() -> {
                    call.response.header(HttpHeaders.ContentRange, "bytes */${bytes.size}")
                    call.respondProblem(416, "Диапазон вне файла", "Файл занимает ${bytes.size} байт")
                }
                else -> {
                    call.response.header(HttpHeaders.ContentRange, "bytes ${range.first}-${range.last}/${bytes.size}")
                    call.respondBytes(bytes.copyOfRange(range.first.toInt(), range.last.toInt() + 1), type, HttpStatusCode.PartialContent)
                }
            }
        }
    }

    /**
     * `bytes=a-b`, `bytes=a-` or `bytes=-n` (the first range only); an empty range when it lies
     * outside the file, null when the header is not a byte range (the whole file is sent).
     */
    private fun parseRange(header: String, size: Long): LongRange? {
        val spec = header.trim().takeIf { it.startsWith("bytes=") }?.removePrefix("bytes=")?.substringBefore(',')?.trim() ?: return null
        val start = spec.substringBefore('-').trim()
        val end = spec.substringAfter('-', "").trim()
        val range = when {
            start.isEmpty() -> {
                val n = end.toLongOrNull() ?: return null
                if (n <= 0) return LongRange.EMPTY
                maxOf(0, size - n) until size
            }
            else -> {
                val a = start.toLongOrNull() ?: return null
                if (a >= size) return LongRange.EMPTY
                val b = if (end.isEmpty()) size - 1 else (end.toLongOrNull() ?: return null)
                if (b < a) return null
                a..minOf(b, size - 1)
            }
        }
        return range
    }

    // ---- small helpers ----

    private fun RoutingContext.user(): String = authenticate(call.request.headers[HttpHeaders.Authorization])
    private suspend fun RoutingContext.body() = parseObject(call.receiveText())
    private fun RoutingContext.param(name: String): String = call.parameters[name] ?: throw ApiException(404, "Не найдено", name)

    private fun RoutingContext.latLon(): Pair<Double, Double> {
        val q = call.request.queryParameters
        val lat = q["lat"]?.toDoubleOrNull()
        val lon = q["lon"]?.toDoubleOrNull()
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            throw ApiException(400, "Некорректные координаты", "Нужны lat в [-90, 90] и lon в [-180, 180]")
        }
        return lat to lon
    }

    private suspend fun <T> ApplicationCall.respondJson(serializer: KSerializer<T>, value: T, status: HttpStatusCode = HttpStatusCode.OK) =
        respondText(wireJson.encodeToString(serializer, value), JSON_TYPE, status)

    private suspend fun ApplicationCall.respondProblem(status: Int, title: String, detail: String?) {
        if (status == 401) response.header(HttpHeaders.WWWAuthenticate, "Bearer")
        respondText(
            wireJson.encodeToString(ProblemJson.serializer(), ProblemJson(title, detail)),
            PROBLEM_TYPE,
            HttpStatusCode.fromValue(status),
        )
    }

    companion object {
        private val JSON_TYPE = ContentType.Application.Json.withCharset(Charsets.UTF_8)
        private val PROBLEM_TYPE = ContentType("application", "problem+json").withCharset(Charsets.UTF_8)

        /** Runs the stand-in on its own: `[port]` (default 8080), prints the base URL, stops on exit. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInApiServer(args.firstOrNull()?.toInt() ?: 8080).start()
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            println(server.baseUrl)
            Thread.currentThread().join()
        }
    }
}
