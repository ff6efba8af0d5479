/*
 * Serves map tiles from a list of PMTiles readers over an HTTP server bound to loopback on a fixed
 * port. The URL a map renderer loads tiles from is given by tileUrlTemplate. start builds and
 * launches a CIO engine with one route, which parses z/x/y and asks each reader in list order. The
 * first non-null tile is sent with a content type chosen from that reader's tileType. stop shuts
 * the engine down and clears it so start can run again.
 */
package guide.puff.mobile.androidapp

import android.util.Log
import guide.puff.mobile.shared.maps.PmtilesReader
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.plugins.statuspages.exception
import io.ktor.server.request.uri
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.get
import io.ktor.server.routing.routing

/**
 * Отдаёт тайлы (`z`, `x`, `y`) из PMTiles-архивов по
 * HTTP на `http://127.0.0.1:<PORT>/{z}/{x}/{y}.pbf`.
 */
public class PmtilesTileServer(
    private val readers: List<PmtilesReader>,
) {

    /**
     * Non-null only between start and stop; this is what the check in start uses to refuse a
     * second start.
     */
    private var engine: EmbeddedServer<*, *>? = null

    public fun start() {
        check(engine == null) { "PmtilesTileServer уже запущен" }
        engine = embeddedServer(CIO, port = PORT, host = "127.0.0.1") {
            install(StatusPages) {
                // Any exception that escapes the route is logged with the request URI and answered
                // with 500.
                exception<Throwable> { call, cause ->
                    Log.w(TAG, "tile request failed: ${call.request.uri}", cause)
                    call.respond(HttpStatusCode.InternalServerError)
                }
            }
            routing {
                get("/{z}/{x}/{y}.pbf") {
                    val z = call.parameters["z"]?.toIntOrNull()
                    val x = call.parameters["x"]?.toIntOrNull()
                    val y = call.parameters["y"]?.toIntOrNull()
                    // A non-integer segment, as in "/a/1/2.pbf", gets 400 before any reader is
                    // asked.
                    if (z == null || x == null || y == null) {
                        call.respond(HttpStatusCode.BadRequest)
                        return@get
                    }
                    var bytes: ByteArray? = null
                    var hitReader: PmtilesReader? = null
                    // Readers are tried in list order, so where archives overlap the earlier one
                    // wins.
                    for (reader in readers) {
                        try {
                            val tile = reader.getTile(z, x, y)
                            if (tile != null) {
                                bytes = tile
                                hitReader = reader
                                break
                            }
                        } catch (cause: Throwable) {
                            // A failing reader is logged and skipped, so later readers still get a
                            // chance at the tile.
                            Log.w(TAG, "tile $z/$x/$y read failed", cause)
                        }
                    }
                    // Both stay null when no reader had the tile or every reader threw; an empty
                    // readers list also gives 404.
                    if (bytes == null || hitReader == null) {
                        call.respond(HttpStatusCode.NotFound)
                    } else {
                        // The content type comes from the reader that produced the bytes, which
                        // may differ per tile.
                        call.respondBytes(bytes, contentTypeFor(hitReader.tileType()))
                    }
                }
            }
        }
        // wait = false returns at once instead of blocking the calling thread.
        engine?.start(wait = false)
    }

    public fun stop() {
        // Ktor's stop takes a 200 ms grace period and a 1000 ms hard timeout.
        engine?.stop(200, 1_000)
        engine = null
    }

    /**
     * Every tile type uses this .pbf path, including raster ones.
     */
    public val tileUrlTemplate: String
        get() = "http://127.0.0.1:$PORT/{z}/{x}/{y}.pbf"

    /**
     * Codes 1, 2, 3, 4 and 6 get specific types; any other code falls back to octet-stream.
     */
    private fun contentTypeFor(tileType: Int): ContentType = when (tileType) {
        TILE_TYPE_MVT, TILE_TYPE_MLT -> ContentType("application", "x-protobuf")
        TILE_TYPE_PNG -> ContentType.Image.PNG
        TILE_TYPE_JPEG -> ContentType.Image.JPEG
        TILE_TYPE_WEBP -> ContentType("image", "webp")
        else -> ContentType.Application.OctetStream
    }

    public companion object {
        private const val PORT = 47823
        private const val TAG = "PmtilesTileServer"

        private const val TILE_TYPE_MVT = 1
        private const val TILE_TYPE_PNG = 2
        private const val TILE_TYPE_JPEG = 3
        private const val TILE_TYPE_WEBP = 4
        private const val TILE_TYPE_MLT = 6
    }
}
