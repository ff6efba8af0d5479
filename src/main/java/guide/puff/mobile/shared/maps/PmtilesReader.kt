package guide.puff.mobile.shared.maps

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Минимальный PMTiles reader по [ByteRangeSource].
 *
 * Читает ровно столько, сколько нужно для одного `getTile(z,x,y)`: 127-байтный хедер + root
 * directory (кэшируются один раз) + leaf-directory при необходимости + сами байты тайла.
 * Офлайн-карта НЕ распаковывается целиком.
 *
 * v3-only: отказывает на непонятную магию `PMTiles`, на другую версию формата и на коды сжатия,
 * которые [decompress] не поддерживает.
 */
class PmtilesReader(private val source: ByteRangeSource) {
    private data class Header(
        val rootDirectoryOffset: Long,
        val rootDirectoryLength: Long,
        val leafDirectoriesOffset: Long,
        val tileDataOffset: Long,
        val internalCompression: Int,
        val tileCompression: Int,
        val tileType: Int,
        val minZoom: Int,
        val maxZoom: Int,
        val minLon: Double,
        val minLat: Double,
        val maxLon: Double,
        val maxLat: Double,
        val centerLat: Double,
        val centerLon: Double,
        val centerZoom: Int,
    )

    /** Одна запись PMTiles-directory. [runLength]=0 → leaf-pointer (указатель на другую директорию). */
    private data class DirEntry(
        val tileId: Long,
        val offset: Long,
        val length: Long,
        val runLength: Long,
    )

    // Volatile, so a reader that sees header set on the unlocked fast path also sees rootDirectory.
    @Volatile private var header: Header? = null
    @Volatile private var rootDirectory: List<DirEntry>? = null
    private val initMutex = Mutex()

    suspend fun tileType(): Int = ensureInitialized().tileType

    suspend fun center(): MapCenter {
        val h = ensureInitialized()
        return MapCenter(h.centerLat, h.centerLon, h.centerZoom)
    }

    suspend fun zoomRange(): ZoomRange {
        val h = ensureInitialized()
        return ZoomRange(h.minZoom, h.maxZoom)
    }

    suspend fun bbox(): GeoBbox {
        val h = ensureInitialized()
        return GeoBbox(h.minLon, h.minLat, h.maxLon, h.maxLat)
    }

    /** null, если тайла нет в файле. */
    suspend fun getTile(z: Int, x: Int, y: Int): ByteArray? {
        val h = ensureInitialized()
        val tileId = zxyToTileId(z, x.toLong(), y.toLong())

        var dir = checkNotNull(rootDirectory)
        var depth = 0
        while (true) {
            val e = findTile(dir, tileId) ?: return null
            if (e.runLength > 0) {
                // Tile offsets are relative to tileDataOffset; leaf offsets are relative to
                // leafDirectoriesOffset.
                val bytes = getRange(h.tileDataOffset + e.offset, e.length)
                return decompress(bytes, h.tileCompression)
            }
            // Counts leaf hops, so a fifth hop throws instead of looping on a self-referencing
            // directory.
            depth++
            check(depth <= MAX_LEAF_DEPTH) { "PMTiles: превышена ожидаемая глубина leaf-директорий" }
            // Leaf-pointer: переходим на следующую directory (internal_compression) и ищем тайл там.
            val raw = getRange(h.leafDirectoriesOffset + e.offset, e.length)
            dir = decodeDirectory(decompress(raw, h.internalCompression))
        }
    }

    /** Однократная инициализация хедера + root directory под мьютексом. */
    private suspend fun ensureInitialized(): Header {
        header?.let { return it }
        initMutex.withLock {
            // Second check under the lock, so a caller that waited does not parse and download the
            // root again.
            header?.let { return it }
            val h0 = parseHeader(getRange(0, HEADER_LENGTH))
            rootDirectory = decodeDirectory(decompress(getRange(h0.rootDirectoryOffset, h0.rootDirectoryLength), h0.internalCompression))
            // header is written last, after rootDirectory. If reading or decoding throws, header
            // stays null and the next call retries from scratch.
            header = h0
            return h0
        }
    }

    private suspend fun getRange(offset: Long, length: Long): ByteArray {
        // A zero-length entry throws here instead of returning an empty tile.
        require(length > 0) { "PMTiles: запрошен пустой диапазон байт" }
        return source.getRange(offset, length)
    }

    /**
     * PMTiles `internal_compression` / `tile_compression`: 0=unknown, 1=None, 2=gzip.
     * Понимаем только эти коды, остальное явно падает, а не молча отдаёт сжатые байты.
     */
    private fun decompress(bytes: ByteArray, compression: Int): ByteArray = when (compression) {
        COMPRESSION_GZIP -> gunzip(bytes)
        // Code 0 (unknown) is passed through as uncompressed bytes.
        COMPRESSION_NONE, COMPRESSION_UNKNOWN -> bytes
        else -> error("PMTiles: неподдерживаемое сжатие (код $compression) — реализованы только None/gzip")
    }

    companion object {
        private const val HEADER_LENGTH = 127L

        private const val COMPRESSION_UNKNOWN = 0

        private const val COMPRESSION_NONE = 1
        private const val COMPRESSION_GZIP = 2

        // Подстраховка от зациклившегося/битого файла.
        private const val MAX_LEAF_DEPTH = 4

        private fun parseHeader(bytes: ByteArray): Header {
            val magic = bytes.copyOfRange(0, 7).decodeToString()
            check(magic == "PMTiles") { "PMTiles: неверная сигнатура файла ('$magic')" }
            check(bytes[7].toInt() == 3) { "PMTiles: поддерживается только версия 3 формата" }

            return Header(
                rootDirectoryOffset = readLongLE(bytes, 8),
                rootDirectoryLength = readLongLE(bytes, 16),
                leafDirectoriesOffset = readLongLE(bytes, 40),
                tileDataOffset = readLongLE(bytes, 56),
                internalCompression = bytes[97].toInt() and 0xFF,
                tileCompression = bytes[98].toInt() and 0xFF,
                tileType = bytes[99].toInt() and 0xFF,
                minZoom = bytes[100].toInt() and 0xFF,
                maxZoom = bytes[101].toInt() and 0xFF,
                minLon = readInt32LE(bytes, 102) / 10_000_000.0,
                minLat = readInt32LE(bytes, 106) / 10_000_000.0,
                maxLon = readInt32LE(bytes, 110) / 10_000_000.0,
                maxLat = readInt32LE(bytes, 114) / 10_000_000.0,
                centerLon = readInt32LE(bytes, 119) / 10_000_000.0,
                centerLat = readInt32LE(bytes, 123) / 10_000_000.0,
                centerZoom = bytes[118].toInt() and 0xFF,
            )
        }

        /**
         * Декодирует распакованную PMTiles-directory (root либо leaf). Формат —
         * `[numEntries][deltaTileIds × n][runLengths × n][lengths × n][offsets × n]`,
         * где каждый элемент — varint; offset `0` (не у первой записи) означает
         * «offset + length предыдущей записи», иначе offset хранится как значение + 1.
         */
        private fun decodeDirectory(bytes: ByteArray): List<DirEntry> {
            val reader = VarintReader(bytes)
            val count = reader.readVarint()
            // Каждая запись занимает минимум 4 varint-байта (tileId, runLength, length, offset).
            check(count in 0L..(bytes.size / 4).toLong()) { "PMTiles: некорректное число записей в директории ($count)" }
            val n = count.toInt()

            val tileIds = LongArray(n)
            var lastId = 0L
            for (i in 0 until n) {
                // Tile ids are delta-encoded. For example, deltas 5, 1, 2 give ids 5, 6, 8.
                lastId += reader.readVarint()
                tileIds[i] = lastId
            }
            val runLengths = LongArray(n) { reader.readVarint() }
            val lengths = LongArray(n) { reader.readVarint() }
            val offsets = LongArray(n)
            for (i in 0 until n) {
                val value = reader.readVarint()
                // Offsets are stored plus one, so a stored 0 can mean "right after the previous
                // entry". For example, previous offset 100 and length 20 give 120. A stored 5
                // decodes to 4.
                offsets[i] = if (value == 0L && i > 0) offsets[i - 1] + lengths[i - 1] else value - 1
            }

            return List(n) { i -> DirEntry(tileIds[i], offsets[i], lengths[i], runLengths[i]) }
        }

        /**
         * Бинарный поиск записи для [tileId]: точное совпадение, иначе самая большая запись с
         * `entry.tileId < tileId`, если это leaf-pointer (`runLength == 0`) либо её run
         * (`runLength > 0`) покрывает [tileId]. null — тайл за пределами покрытия этой директории.
         */
        private fun findTile(entries: List<DirEntry>, tileId: Long): DirEntry? {
            var lo = 0
            var hi = entries.size - 1
            while (lo <= hi) {
                val m = (lo + hi) / 2
                val diff = tileId - entries[m].tileId
                when {
                    diff > 0 -> lo = m + 1
                    diff < 0 -> hi = m - 1
                    else -> return entries[m]
                }
            }
            // After the loop, hi is the largest entry with tileId below the target. It is -1 when
            // the target precedes every entry.
            if (hi >= 0) {
                val e = entries[hi]
                // A leaf pointer is returned without a range check; the leaf directory decides
                // whether it holds the tile.
                if (e.runLength == 0L) return e
                // A run covers tileId..tileId+runLength-1. For example, tileId 10 with runLength 3
                // covers 10, 11 and 12.
                if (tileId - e.tileId < e.runLength) return e
            }
            return null
        }

        /** Z/X/Y → PMTiles tile_id (Hilbert-кривая). */
        internal fun zxyToTileId(z: Int, x: Long, y: Long): Long {
            // Capping z at 26 keeps n*n at 2^52, so the tile id fits in a Long.
            require(z in 0 until 27) { "PMTiles: zoom вне поддерживаемого диапазона (0..26)" }
            if (z == 0) return 0
            var curX = x
            var curY = y
            // For z=2, n=4, so the earlier levels hold (16-1)/3 = 5 tiles (1 + 4), and this
            // level's ids start at 5.
            val n = 1L shl z
            require(curX < n && curY < n) { "PMTiles: x/y вне границ zoom-уровня" }

            // Число тайлов на всех предыдущих уровнях zoom.
            var tileId = (n * n - 1) / 3
            var level = n shr 1
            while (level > 0) {
                val rx = if (curX and level > 0) 1L else 0L
                val ry = if (curY and level > 0) 1L else 0L
                // The quadrant index is (3*rx) xor ry, so (rx,ry) = (0,0)→0, (0,1)→1, (1,1)→2,
                // (1,0)→3. It is scaled by level² tiles.
                tileId += level * (level * ((3 * rx) xor ry))
                val rotated = rotate(level, curX, curY, rx, ry)
                curX = rotated.first
                curY = rotated.second
                level = level shr 1
            }
            return tileId
        }

        private fun rotate(n: Long, x: Long, y: Long, rx: Long, ry: Long): Pair<Long, Long> {
            if (ry == 0L) {
                if (rx == 1L) return Pair(n - 1 - y, n - 1 - x)
                return Pair(y, x)
            }
            return Pair(x, y)
        }

        private fun readLongLE(bytes: ByteArray, offset: Int): Long {
            var v = 0L
            for (i in 0 until 8) {
                // Little-endian: byte i goes into bits 8i..8i+7. The mask stops sign extension
                // from setting the high bits.
                v = v or ((bytes[offset + i].toLong() and 0xFF) shl (i * 8))
            }
            return v
        }

        private fun readInt32LE(bytes: ByteArray, offset: Int): Int {
            var v = 0
            for (i in 0 until 4) {
                v = v or ((bytes[offset + i].toInt() and 0xFF) shl (i * 8))
            }
            return v
        }
    }
}
