// Stand-in for the app's backend API server, for tests and the local start (not part of the app).
// This file: the map-region catalogue with boundaries and the PMTiles v3 archives built at start
// (small gzip-compressed MVT tiles, zoom 0-6, gzip directories), weather computed from the
// coordinates and the date, and reverse geocoding against a small table of places.
package stubs.server

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.LocalDate
import java.util.Random
import java.util.zip.GZIPOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** A region as a test sees it. [sizeBytes] is what the catalogue states; [archiveBytes] the real file size. */
data class RegionInfo(
    val code: String,
    val nameRu: String,
    val version: String,
    val sizeBytes: Long,
    val archiveBytes: Long,
    val minLon: Double,
    val minLat: Double,
    val maxLon: Double,
    val maxLat: Double,
    val pmtilesUrl: String,
)

class StandInMaps(private val root: () -> String) {

    private class Region(
        val code: String,
        val nameRu: String,
        /** Closed outline, lon/lat pairs. */
        val ring: List<Pair<Double, Double>>,
        var version: String,
        /** Size the catalogue states instead of the archive's own (the client never compares them). */
        var statedSizeBytes: Long?,
        val archives: MutableMap<String, ByteArray> = LinkedHashMap(),
    ) {
        val minLon get() = ring.minOf { it.first }
        val maxLon get() = ring.maxOf { it.first }
        val minLat get() = ring.minOf { it.second }
        val maxLat get() = ring.maxOf { it.second }
    }

    private val lock = Any()
    private val regions = LinkedHashMap<String, Region>()

    init {
        addRegion("moscow-oblast", "Московская область", "2025.05.1", null, listOf(
            35.2 to 55.6, 36.0 to 56.5, 37.2 to 56.95, 38.6 to 56.7, 40.2 to 55.9, 39.8 to 54.9, 38.4 to 54.3, 36.6 to 54.6,
        ))
        addRegion("orel-oblast", "Орёл и Орловская область", "2025.05.1", null, listOf(
            34.8 to 52.9, 35.6 to 53.55, 36.9 to 53.6, 38.0 to 53.0, 37.6 to 52.2, 36.2 to 51.9, 35.0 to 52.3,
        ))
        addRegion("yaroslavl-oblast", "Ярославская область", "2025.04.2", 180L * MIB, listOf(
            38.2 to 57.6, 37.6 to 58.3, 38.6 to 58.9, 40.5 to 58.7, 41.2 to 57.9, 40.2 to 56.9, 38.6 to 56.7, 37.2 to 56.95,
        ))
        addRegion("tver-oblast", "Тверская область", "2025.04.2", 300L * MIB, listOf(
            31.0 to 56.6, 32.5 to 58.0, 34.5 to 58.8, 36.8 to 58.6, 38.2 to 57.6, 37.2 to 56.95, 36.0 to 56.5, 35.2 to 55.6, 33.0 to 55.8,
        ))
        addRegion("karelia", "Республика Карелия", "2025.03.1", 620L * MIB, listOf(
            29.5 to 61.5, 30.0 to 63.5, 29.6 to 65.0, 30.0 to 66.6, 33.5 to 66.7, 35.0 to 64.5, 36.8 to 63.5, 37.9 to 62.0, 35.5 to 61.0, 32.0 to 60.8,
        ))
    }

    // ---- REST ----

    internal fun list(): List<RegionSummaryJson> = synchronized(lock) { regions.values.map { summary(it) } }

    internal fun detail(code: String): RegionDetailJson = synchronized(lock) {
        val r = regions[code] ?: throw ApiException(404, "Регион не найден", "Нет региона с кодом $code")
        RegionDetailJson(r.code, r.nameRu, urlOf(r, r.version), sizeOf(r), r.version, boundary(r))
    }

    internal fun locate(lat: Double, lon: Double): RegionSummaryJson = synchronized(lock) {
        val r = regions.values.firstOrNull { contains(it.ring, lon, lat) }
            ?: throw ApiException(404, "Регион не найден", "Точка вне всех регионов")
        summary(r)
    }

    /** The archive named by `<version>.pmtiles` under the region [code]. */
    internal fun archive(code: String, fileName: String): ByteArray = synchronized(lock) {
        val version = fileName.removeSuffix(".pmtiles")
        regions[code]?.archives?.get(version) ?: throw ApiException(404, "Файл не найден", "Нет архива $code/$fileName")
    }

    private fun summary(r: Region) = RegionSummaryJson(r.code, r.nameRu, sizeOf(r), r.version)
    private fun sizeOf(r: Region): Long = r.statedSizeBytes ?: r.archives.getValue(r.version).size.toLong()
    private fun urlOf(r: Region, version: String) = "${root()}/v1/map/files/${r.code}/$version.pmtiles"

    private fun boundary(r: Region): JsonObject = buildJsonObject {
        put("type", "Polygon")
        putJsonArray("coordinates") {
            addJsonArray {
                (r.ring + r.ring.first()).forEach { (lon, lat) -> addJsonArray { add(lon); add(lat) } }
            }
        }
    }

    // ---- for tests ----

    /** Adds a region (or replaces one) and builds its archive; [ring] is the outline as lon to lat. */
    fun addRegion(code: String, nameRu: String, version: String, statedSizeBytes: Long?, ring: List<Pair<Double, Double>>): Unit =
        synchronized(lock) {
            require(ring.size >= 3) { "a region needs at least 3 boundary points" }
            val r = Region(code, nameRu, ring, version, statedSizeBytes)
            r.archives[version] = buildArchive(r, version)
            regions[code] = r
        }

    /** Publishes a new version of a region: a new archive is built, the catalogue names it from now on. */
    fun publishVersion(code: String, version: String): Unit = synchronized(lock) {
        val r = regions[code] ?: error("no region $code")
        r.archives.getOrPut(version) { buildArchive(r, version) }
        r.version = version
    }

    /** Sets the size the catalogue states; null states the archive's real size. */
    fun setStatedSize(code: String, sizeBytes: Long?): Unit = synchronized(lock) {
        (regions[code] ?: error("no region $code")).statedSizeBytes = sizeBytes
    }

    fun regions(): List<RegionInfo> = synchronized(lock) {
        regions.values.map {
            RegionInfo(it.code, it.nameRu, it.version, sizeOf(it), it.archives.getValue(it.version).size.toLong(),
                it.minLon, it.minLat, it.maxLon, it.maxLat, urlOf(it, it.version))
        }
    }

    /** The current archive of [code]. */
    fun archiveBytes(code: String): ByteArray = synchronized(lock) {
        val r = regions[code] ?: error("no region $code")
        r.archives.getValue(r.version).copyOf()
    }

    // ---- PMTiles v3 ----

    private fun buildArchive(r: Region, version: String): ByteArray {
        val tiles = ArrayList<Pair<Long, ByteArray>>()
        for (z in MIN_ZOOM..MAX_ZOOM) {
            val n = 1 shl z
            val x0 = lonToX(r.minLon, z).coerceIn(0, n - 1)
            val x1 = lonToX(r.maxLon, z).coerceIn(0, n - 1)
            val y0 = latToY(r.maxLat, z).coerceIn(0, n - 1)
            val y1 = latToY(r.minLat, z).coerceIn(0, n - 1)
            for (x in x0..x1) for (y in y0..y1) {
                tiles += zxyToTileId(z, x.toLong(), y.toLong()) to gzip(mvtTile(r, version, z, x, y))
            }
        }
        tiles.sortBy { it.first }

        val tileData = ByteArrayOutputStream()
        val dir = Pb()
        dir.varint(tiles.size.toLong())
        var lastId = 0L
        tiles.forEach { dir.varint(it.first - lastId); lastId = it.first }
        // Every entry gets run length 1, so each tile id maps to exactly one tile. PMTiles v3 also
        // allows longer runs that repeat one tile over consecutive ids, but this archive never
        // writes them.
        tiles.forEach { dir.varint(1) }
        tiles.forEach { dir.varint(it.second.size.toLong()) }
        // Offsets are stored plus one; 0 after the first entry means "right after the previous one".
        tiles.forEachIndexed { i, _ -> dir.varint(if (i == 0) 1 else 0) }
        tiles.forEach { tileData.write(it.second) }
        val rootDir = gzip(dir.toByteArray())

        val metadata = gzip(buildJsonObject {
            put("name", r.nameRu)
            put("description", "Тестовый архив региона ${r.nameRu}")
            put("version", version)
            put("type", "baselayer")
            put("format", "pbf")
            putJsonArray("vector_layers") {
                listOf("earth", "boundaries", "places").forEach { add(buildJsonObject { put("id", it); put("fields", buildJsonObject {}) }) }
            }
        }.toString().toByteArray())

        val rootOffset = HEADER_LENGTH.toLong()
        val metadataOffset = rootOffset + rootDir.size
        val leafOffset = metadataOffset + metadata.size
        val tileDataOffset = leafOffset
        val tileBytes = tileData.toByteArray()

        val h = ByteBuffer.allocate(HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN)
        h.put("PMTiles".toByteArray()).put(3.toByte())
        h.putLong(rootOffset).putLong(rootDir.size.toLong())
        h.putLong(metadataOffset).putLong(metadata.size.toLong())
        // The leaf directory length is 0, so every entry sits in the root directory and a reader
        // never fetches a leaf. The format allows leaf directories, but none are written here.
        h.putLong(leafOffset).putLong(0)
        h.putLong(tileDataOffset).putLong(tileBytes.size.toLong())
        // Addressed tiles, tile entries and tile contents all equal the tile count. No run covers
        // more than one id, and no two entries share bytes, even when two tiles come out
        // identical.
        h.putLong(tiles.size.toLong()).putLong(tiles.size.toLong()).putLong(tiles.size.toLong())
        h.put(1) // clustered
        h.put(COMPRESSION_GZIP) // internal compression
        h.put(COMPRESSION_GZIP) // tile compression
        h.put(1) // tile type: MVT
        h.put(MIN_ZOOM.toByte()).put(MAX_ZOOM.toByte())
        h.putInt(e7(r.minLon)).putInt(e7(r.minLat)).putInt(e7(r.maxLon)).putInt(e7(r.maxLat))
        h.put(CENTER_ZOOM.toByte())
        h.putInt(e7((r.minLon + r.maxLon) / 2)).putInt(e7((r.minLat + r.maxLat) / 2))

        val out = ByteArrayOutputStream()
        out.write(h.array())
        out.write(rootDir)
        out.write(metadata)
        out.write(tileBytes)
        return out.toByteArray()
    }

    /** One vector tile: layers earth (the tile square), boundaries (the region outline), places (its centre). */
    private fun mvtTile(r: Region, version: String, z: Int, x: Int, y: Int): ByteArray {
        val tile = Pb()
        // earth: a polygon covering the tile, clockwise in tile coordinates (y down).
        tile.message(3, layer("earth", listOf(Feature(1, 3, mapOf("kind" to "earth"),
            listOf(command(1, 1), zz(0), zz(0), command(2, 3), zz(EXTENT), zz(0), zz(0), zz(EXTENT), zz(-EXTENT), zz(0), command(7, 1)))))
        )
        val points = (r.ring + r.ring.first()).map { (lon, lat) -> project(lon, lat, z, x, y) }
        val line = ArrayList<Int>()
        line += command(1, 1); line += zz(points[0].first); line += zz(points[0].second)
        line += command(2, points.size - 1)
        for (i in 1 until points.size) {
            line += zz(points[i].first - points[i - 1].first); line += zz(points[i].second - points[i - 1].second)
        }
        tile.message(3, layer("boundaries", listOf(Feature(2, 2, mapOf("kind" to "region", "name" to r.nameRu, "version" to version), line))))
        val (cx, cy) = project((r.minLon + r.maxLon) / 2, (r.minLat + r.maxLat) / 2, z, x, y)
        if (cx in 0 until EXTENT && cy in 0 until EXTENT) {
            tile.message(3, layer("places", listOf(Feature(3, 1, mapOf("kind" to "region", "name" to r.nameRu, "name:ru" to r.nameRu),
                listOf(command(1, 1), zz(cx), zz(cy))))))
        }
        return tile.toByteArray()
    }

    private class Feature(val id: Long, val type: Int, val props: Map<String, String>, val geometry: List<Int>)

    private fun layer(name: String, features: List<Feature>): ByteArray {
        val keys = features.flatMap { it.props.keys }.distinct()
        val values = features.flatMap { it.props.values }.distinct()
        val l = Pb()
        l.uint(15, 2)
        l.string(1, name)
        features.forEach { f ->
            val fb = Pb()
            fb.uint(1, f.id)
            fb.packed(2, f.props.flatMap { (k, v) -> listOf(keys.indexOf(k), values.indexOf(v)) })
            fb.uint(3, f.type.toLong())
            fb.packed(4, f.geometry)
            l.message(2, fb.toByteArray())
        }
        keys.forEach { l.string(3, it) }
        values.forEach { v -> l.message(4, Pb().apply { string(1, v) }.toByteArray()) }
        l.uint(5, EXTENT.toLong())
        return l.toByteArray()
    }

    private class Pb {
        private val out = ByteArrayOutputStream()
        fun varint(value: Long) {
            var v = value
            while (v and 0x7FL.inv() != 0L) { out.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
            out.write(v.toInt())
        }
        fun tag(field: Int, wire: Int) = varint(((field shl 3) or wire).toLong())
        fun uint(field: Int, v: Long) { tag(field, 0); varint(v) }
        fun message(field: Int, bytes: ByteArray) { tag(field, 2); varint(bytes.size.toLong()); out.write(bytes) }
        fun string(field: Int, s: String) = message(field, s.toByteArray(Charsets.UTF_8))
        fun packed(field: Int, values: List<Int>) = message(field, Pb().apply { values.forEach { varint(it.toLong() and 0xFFFFFFFFL) } }.toByteArray())
        fun toByteArray(): ByteArray = out.toByteArray()
    }

    private fun command(id: Int, count: Int) = (id and 0x7) or (count shl 3)
    private fun zz(n: Int) = (n shl 1) xor (n shr 31)

    private fun project(lon: Double, lat: Double, z: Int, x: Int, y: Int): Pair<Int, Int> {
        val n = (1 shl z).toDouble()
        val wx = (lon + 180) / 360 * n
        val latR = lat * PI / 180
        val wy = (1 - ln(tan(latR) + 1 / cos(latR)) / PI) / 2 * n
        return ((wx - x) * EXTENT).roundToInt() to ((wy - y) * EXTENT).roundToInt()
    }

    private fun lonToX(lon: Double, z: Int) = floor((lon + 180) / 360 * (1 shl z)).toInt()
    private fun latToY(lat: Double, z: Int): Int {
        val latR = lat * PI / 180
        return floor((1 - ln(tan(latR) + 1 / cos(latR)) / PI) / 2 * (1 shl z)).toInt()
    }

    private fun e7(v: Double) = (v * 10_000_000).roundToInt()

    // ---- weather: a deterministic function of the place and the day ----

    internal fun weather(lat: Double, lon: Double, today: LocalDate, fetchedAt: Instant): WeatherJson {
        val days = (0 until 7).map { dayWeather(lat, lon, today.plusDays(it.toLong())) }
        val t = days[0]
        return WeatherJson(
            current = WeatherCurrentJson(t.mean, t.wind, t.precipitation, t.code),
            daily = days.map { WeatherDailyJson(it.date.toString(), it.max, it.min, it.precipitation, it.code) },
            fetchedAt = fetchedAt.toString(),
        )
    }

    private class DayWeather(val date: LocalDate, val mean: Double, val max: Double, val min: Double, val wind: Double, val precipitation: Double, val code: Int)

    private fun dayWeather(lat: Double, lon: Double, date: LocalDate): DayWeather {
        val rnd = Random((Math.round(lat * 100) * 31_337L) xor (Math.round(lon * 100) * 7_919L) xor (date.toEpochDay() * 104_729L))
        // Coldest in mid-January, warmest in mid-July (the other way round south of the equator).
        val season = -cos(2 * PI * (date.dayOfYear - 15) / 365.0) * (if (lat >= 0) 1 else -1)
        val annualMean = 28 - 0.43 * abs(lat)
        val amplitude = 1 + 0.22 * abs(lat)
        val mean = annualMean + amplitude * season + (rnd.nextDouble() * 6 - 3)
        val spread = 3 + rnd.nextDouble() * 4
        val wind = 0.5 + rnd.nextDouble() * 9
        val p = rnd.nextDouble()
        val precipitation = if (p < 0.55) 0.0 else (p - 0.55) * 14
        val code = when {
            precipitation == 0.0 -> listOf(0, 1, 2, 3, 45)[rnd.nextInt(5)]
            mean < 0 -> if (precipitation > 3) 75 else 71
            precipitation > 4.5 -> if (mean > 15) 95 else 81
            precipitation > 2 -> 63
            else -> 61
        }
        return DayWeather(date, round1(mean), round1(mean + spread), round1(mean - spread), round1(wind), round1(precipitation), code)
    }

    private fun round1(v: Double) = Math.round(v * 10) / 10.0

    // ---- reverse geocoding: the nearest place of a small table ----

    private class Place(val name: String, val district: String, val lat: Double, val lon: Double)

    private val places = listOf(
        Place("Москва", "городской округ Москва", 55.7558, 37.6173),
        Place("Дмитров", "Дмитровский район", 56.3436, 37.5204),
        Place("Сергиев Посад", "Сергиево-Посадский район", 56.3000, 38.1333),
        Place("Щёлково", "Щёлковский район", 55.9233, 37.9970),
        Place("Коломна", "Коломенский район", 55.0794, 38.7783),
        Place("Можайск", "Можайский район", 55.5069, 36.0170),
        Place("Серпухов", "Серпуховский район", 54.9158, 37.4111),
        Place("Волоколамск", "Волоколамский район", 56.0356, 35.9585),
        Place("Тверь", "Калининский район", 56.8587, 35.9176),
        Place("Ржев", "Ржевский район", 56.2620, 34.3290),
        Place("Осташков", "Осташковский район", 57.1456, 33.1115),
        Place("Кимры", "Кимрский район", 56.8733, 37.3556),
        Place("Орёл", "Орловский район", 52.9703, 36.0635),
        Place("Мценск", "Мценский район", 53.2792, 36.5750),
        Place("Ливны", "Ливенский район", 52.4222, 37.6081),
        Place("Ярославль", "Ярославский район", 57.6261, 39.8845),
        Place("Ростов", "Ростовский район", 57.1850, 39.4145),
        Place("Рыбинск", "Рыбинский район", 58.0485, 38.8584),
        Place("Переславль-Залесский", "Переславский район", 56.7361, 38.8544),
        Place("Петрозаводск", "Прионежский район", 61.7849, 34.3469),
        Place("Кондопога", "Кондопожский район", 62.2053, 34.2686),
        Place("Сегежа", "Сегежский район", 63.7437, 34.3126),
        Place("Кемь", "Кемский район", 64.9555, 34.5793),
        Place("Сортавала", "Сортавальский район", 61.7036, 30.6916),
    )

    /** Nearest settlement within 60 km, district of the nearest place within 120 km, else null. */
    internal fun reverseGeocode(lat: Double, lon: Double): ReverseGeocodeJson {
        val nearest = places.map { it to distanceKm(lat, lon, it.lat, it.lon) }.minBy { it.second }
        return ReverseGeocodeJson(
            district = nearest.first.district.takeIf { nearest.second <= 120 },
            nearestSettlement = nearest.first.name.takeIf { nearest.second <= 60 },
        )
    }

    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    companion object {
        private const val MIB = 1024L * 1024
        private const val HEADER_LENGTH = 127
        private const val COMPRESSION_GZIP: Byte = 2
        private const val MIN_ZOOM = 0
        private const val MAX_ZOOM = 6
        private const val CENTER_ZOOM = 6
        private const val EXTENT = 4096

        /** Ray casting; [ring] as lon to lat. */
        internal fun contains(ring: List<Pair<Double, Double>>, lon: Double, lat: Double): Boolean {
            var inside = false
            var j = ring.size - 1
            for (i in ring.indices) {
                val (xi, yi) = ring[i]
                val (xj, yj) = ring[j]
                if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside
                j = i
            }
            return inside
        }

        /** PMTiles tile id (Hilbert order within each zoom, levels before it first). */
        fun zxyToTileId(z: Int, x: Long, y: Long): Long {
            if (z == 0) return 0
            val n = 1L shl z
            var id = (n * n - 1) / 3
            var cx = x
            var cy = y
            var s = n shr 1
            while (s > 0) {
                val rx = if (cx and s > 0) 1L else 0L
                val ry = if (cy and s > 0) 1L else 0L
                id += s * s * ((3 * rx) xor ry)
                if (ry == 0L) {
                    if (rx == 1L) { cx = s - 1 - cx; cy = s - 1 - cy }
                    val t = cx; cx = cy; cy = t
                }
                s = s shr 1
            }
            return id
        }

        fun gzip(bytes: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            GZIPOutputStream(out).use { it.write(bytes) }
            return out.toByteArray()
        }
    }
}
