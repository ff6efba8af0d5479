/*
 * Builds a small PMTiles v3 archive in a temp file, byte by byte, and checks PmtilesReader against
 * it. The tests cover tile id mapping, header fields, lookups through a run entry and a leaf
 * directory, and refusal of a wrong magic. archive lays out the header, root directory, leaf
 * directory and the three gzipped tile blobs in that order. Every offset in the header and
 * directories is therefore a sum of the sizes of what precedes it.
 */
package guide.puff.mobile.shared.maps

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * A PMTiles v3 archive built here by the spec: gzip directories and tiles, a run of three tiles,
 * a leaf directory, and gaps where tiles are absent.
 */
class PmtilesReaderRulesTest {
    /**
     * The GZIP stream is closed by use before toByteArray runs, so its trailer is flushed into the
     * result.
     */
    private fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write(bytes) } }.toByteArray()

    private fun ByteArrayOutputStream.varint(value: Long) {
        var v = value
        // Unsigned varint: seven low bits per byte, with the high bit set while more bytes follow.
        // For example, 300 gives 0xAC then 0x02.
        while (v >= 0x80) { write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
        write(v.toInt())
    }

    /** Entries as (tileId, runLength, length, storedOffset): offsets stored plus one, 0 = right after the previous. */
    private fun directory(vararg entries: LongArray) = ByteArrayOutputStream().apply {
        varint(entries.size.toLong())
        var last = 0L
        // Tile ids are stored as deltas from the previous entry, so entries must come in ascending
        // id order.
        entries.forEach { varint(it[0] - last); last = it[0] }
        // The remaining columns are written one column at a time, each in entry order: first all
        // run lengths, then all lengths, then all stored offsets.
        for (field in 1..3) entries.forEach { varint(it[field]) }
    }.toByteArray().let(::gzip)

    private fun archive(magic: String = "PMTiles"): String {
        val zero = gzip("zero".toByteArray())
        val run = gzip("run".toByteArray())
        val leafTile = gzip("leaf".toByteArray())
        // The leaf tile sits after the zero and run blobs, at data offset zero.size + run.size. It
        // is stored plus one, as the directory format here requires.
        val leaf = directory(longArrayOf(5, 1, leafTile.size.toLong(), (zero.size + run.size + 1).toLong()))
        // Id 0 sits at data offset 0 (stored 1). Ids 1..3 are a run of 3 right after it (stored
        // 0). Id 5 has run length 0, which marks a leaf directory at leaf-section offset 0 (stored
        // 1).
        val root = directory(
            longArrayOf(0, 1, zero.size.toLong(), 1),
            longArrayOf(1, 3, run.size.toLong(), 0),
            longArrayOf(5, 0, leaf.size.toLong(), 1),
        )
        // A v3 header is 127 bytes, which is why the root directory offset written next is 127.
        val h = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN)
        h.put(magic.toByteArray()).put(3)
        h.putLong(127).putLong(root.size.toLong()) // root directory
        h.putLong(0).putLong(0) // metadata
        h.putLong(127L + root.size).putLong(leaf.size.toLong()) // leaf directories
        h.putLong(127L + root.size + leaf.size).putLong((zero.size + run.size + leafTile.size).toLong())
        // In the v3 layout these are the addressed-tile, tile-entry and tile-content counts,
        // followed by the clustered flag.
        h.putLong(5).putLong(3).putLong(3).put(1)
        h.put(2).put(2).put(1).put(0).put(2) // gzip directories, gzip tiles, MVT, zoom 0..2
        // Bounds are degrees times 10^7 in the order min lon, min lat, max lon, max lat. So
        // 300_000_000 is 30.0, matching GeoBbox(30.0, 50.0, 40.0, 60.0).
        h.putInt(300_000_000).putInt(500_000_000).putInt(400_000_000).putInt(600_000_000)
        // Centre zoom 1, then lon 35 and lat 55. MapCenter takes lat first, hence MapCenter(55.0,
        // 35.0, 1).
        h.put(1).putInt(350_000_000).putInt(550_000_000)
        val file = File.createTempFile("region", ".pmtiles").apply { deleteOnExit() }
        file.writeBytes(h.array() + root + leaf + zero + run + leafTile)
        return file.path
    }

    @Test fun tileIdsFollowTheHilbertOrderOfEachZoom() {
        // Each zoom's ids start after all ids of the lower zooms: 1 at zoom 1, 5 at zoom 2. Within
        // zoom 1 the Hilbert order visits (0,0), (0,1), (1,1), (1,0).
        assertEquals(listOf(0L, 1, 2, 3, 4, 5, 6), listOf(0 to (0 to 0), 1 to (0 to 0), 1 to (0 to 1), 1 to (1 to 1),
            1 to (1 to 0), 2 to (0 to 0), 2 to (1 to 0)).map { (z, xy) -> PmtilesReader.zxyToTileId(z, xy.first.toLong(), xy.second.toLong()) })
        assertEquals(19_078_479L, PmtilesReader.zxyToTileId(12, 3423, 1763))
    }

    @Test fun headerGivesTypeZoomsBoundsAndCentre() = runBlocking {
        val reader = PmtilesReader(FileByteRangeSource(archive()))
        assertEquals(1, reader.tileType())
        assertEquals(ZoomRange(0, 2), reader.zoomRange())
        assertEquals(GeoBbox(30.0, 50.0, 40.0, 60.0), reader.bbox())
        assertEquals(MapCenter(55.0, 35.0, 1), reader.center())
    }

    @Test fun tilesAreFoundThroughRunsAndLeavesAndUnzippedAbsentOnesAreNull() = runBlocking {
        val reader = PmtilesReader(FileByteRangeSource(archive()))
        fun tile(z: Int, x: Int, y: Int) = runBlocking { reader.getTile(z, x, y)?.decodeToString() }
        assertEquals("zero", tile(0, 0, 0))
        // One entry covers ids 1..3; id 4 (1/1/0) lies just past the run.
        assertEquals(listOf("run", "run", "run"), listOf(tile(1, 0, 0), tile(1, 0, 1), tile(1, 1, 1)))
        // The run ends at id 3 and the next root entry is the leaf at 5, so nothing covers id 4.
        assertNull(tile(1, 1, 0))
        // Id 5 sits in the leaf directory; id 6 (2/1/0) is absent there.
        assertEquals("leaf", tile(2, 0, 0))
        assertNull(tile(2, 1, 0))
    }

    @Test fun aFileWithoutThePmtilesMagicIsRefused() {
        val reader = PmtilesReader(FileByteRangeSource(archive(magic = "NOTILES")))
        // The magic is only checked once a read happens, since building the reader did not throw.
        assertThrows(IllegalStateException::class.java) { runBlocking { reader.getTile(0, 0, 0) } }
    }
}
