/*
 * Runs SyncEngine against the AppJobTest server on an in-memory database, as a new user with a
 * fixed access token and no refresh. The tests call push, pull and refreshActiveTeamMarkers
 * directly. They seed the outbox with queueMarker and change server state between calls. Then they
 * check the outbox, the sync cursor and the local tables. Failures are injected with failNext, and
 * the server's request log shows how many calls went out.
 */
package guide.puff.mobile.shared.sync

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import guide.puff.mobile.androidapp.AppJobTest
import guide.puff.mobile.shared.auth.TokenProvider
import guide.puff.mobile.shared.db.PuffDatabase
import guide.puff.mobile.shared.markers.MarkerApi
import guide.puff.mobile.shared.net.ApiConfig
import guide.puff.mobile.shared.net.AuthorizedApiClient
import guide.puff.mobile.shared.net.SyncHttpException
import guide.puff.mobile.shared.net.createHttpClient
import guide.puff.mobile.shared.team.ActiveTeamRepository
import guide.puff.mobile.shared.team.TeamApi
import guide.puff.mobile.shared.user.UserApi
import guide.puff.shared.api.sync.GeoPoint
import guide.puff.shared.api.sync.MapMarkerPayload
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SyncEngine against the backend stand-in, on an in-memory database. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest : AppJobTest() {
    private val db = PuffDatabase(AndroidSqliteDriver(PuffDatabase.Schema, ApplicationProvider.getApplicationContext(), null))
    /**
     * The random suffix keeps each instance's user unique on the server.
     */
    private val me = server.createUser("rules-${UUID.randomUUID()}@puff.test", displayName = "Ива")
    private val tokens = object : TokenProvider {
        val token = server.issueTokens(me).accessToken
        override suspend fun currentAccessToken() = token
        override suspend fun refreshAndGetAccessToken(): String? = null
    }
    private val engine = ApiConfig(server.baseUrl).let { config ->
        val client = AuthorizedApiClient(createHttpClient(), tokens)
        SyncEngine(db, MarkerApi(config, client), TeamApi(config, client), UserApi(config, client), ActiveTeamRepository(db), "device-1")
    }

    private fun cursor() = db.syncCursorQueries.selectCursor().executeAsOneOrNull()
    private fun outbox() = db.localOutboxQueries.selectBatch(100).executeAsList()
    /** The stand-in logs a request as its answer is about to go out; the count is still awaited. */
    private fun assertRequests(expected: Int, prefix: String) {
        val count = { server.requestLog().count { it.startsWith(prefix) } }
        val end = System.currentTimeMillis() + 5_000
        // Polls for up to 5 seconds at 20 ms steps before the final assertion, since a log entry
        // can land after the client already has its answer.
        while (count() < expected && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(expected, count())
    }

    /**
     * Queues a marker upsert as the repository would. A null base marks a create; a number is the
     * server version the edit is based on.
     */
    private fun queueMarker(id: String, title: String, base: Long?) = db.localOutboxQueries.insertOp(
        UUID.randomUUID().toString(), "map_marker", id, "upsert", base,
        Json.encodeToString(MapMarkerPayload(kind = "point", updatedAt = "2024-05-01T10:00:00Z", title = title, location = GeoPoint(55.0, 37.0))),
        "2024-05-01T10:00:00Z",
    )

    @Test fun pushDeletesAcceptedOpsAndKeepsConflictedOnesWithoutTheBatchKey() = runBlocking {
        val edited = server.createMarker(me, "Было", 55.0, 37.0)
        engine.bootstrapOrPull()
        server.updateMarker(edited) { it.title = "На сервере" }
        val created = UUID.randomUUID().toString()
        queueMarker(created, "Новая", null)
        // Based on version 1 while the server has already moved the marker on, so this op
        // conflicts.
        queueMarker(edited, "Моё", 1)
        // Clears the log so the final count covers only the pushes below.
        server.clearRequestLog()

        // A failed push stamps the batch with one key and counts an attempt.
        server.failNext("POST", "/sync/push", 500)
        try { engine.push(); fail() } catch (e: SyncHttpException) { assertEquals(500, e.statusCode) }
        // After the failure both ops share one key, so the resend is recognizable as the same
        // batch.
        val key = outbox().map { it.batchIdempotencyKey }.distinct().single()
        assertNotNull(key)
        assertEquals(listOf(1L, 1L), outbox().map { it.attemptCount })

        // The stamped batch is resent alone under its key: the accepted op goes, the conflicted one stays
        // with another attempt and without the key, so it holds back no op queued later.
        val later = UUID.randomUUID().toString()
        queueMarker(later, "Позже", null)
        // withTimeout makes a push that never returns fail the test instead of hanging it.
        val conflicts = withTimeout(30_000) { engine.push() }
        assertEquals(listOf(edited), conflicts.map { it.entityId })
        // The engine also publishes the conflicts through its conflicts state.
        assertEquals(listOf(edited), engine.conflicts.value.map { it.entityId })
        assertEquals("Новая", server.marker(created)!!.title)
        assertEquals(listOf(edited to null, later to null), outbox().map { it.entityId to it.batchIdempotencyKey })
        // The conflicted op stays first with a second attempt counted.
        assertEquals(2L, outbox().first().attemptCount)

        // The next push sends both under a new key: the later op is accepted, the conflict stays.
        assertEquals(listOf(edited), withTimeout(30_000) { engine.push() }.map { it.entityId })
        assertEquals("Позже", server.marker(later)?.title)
        assertEquals(listOf(edited), outbox().map { it.entityId })

        // Keeping mine rebases the op, and it is accepted.
        engine.resolveKeepMine(conflicts.single())
        assertEquals(emptyList<SyncConflict>(), engine.push())
        assertEquals("Моё", server.marker(edited)!!.title)
        assertTrue(outbox().isEmpty())
        // Four pushes: the failed one, the keyed resend, the push under a new key and the one
        // after resolving.
        assertRequests(4, "POST /v1/sync/push")
    }

    @Test fun anOwnTeamMarkerPulledFromAnotherDeviceStaysThroughTheTeamRefresh() = runBlocking {
        val team = server.createTeam(me, "Артель")
        engine.bootstrapOrPull()
        // Created on the server after the first sync, as if from another device.
        val mine = server.createMarker(me, "С другого телефона", 55.0, 37.0, visibility = "team", teamId = team)
        engine.pull()
        engine.refreshActiveTeamMarkers()
        assertEquals("С другого телефона", db.mapMarkerQueries.selectById(mine).executeAsOneOrNull()?.title)
    }

    @Test fun pullMovesTheCursorForwardAndAppliesUpsertsAndDeletesPerType() = runBlocking {
        val gone = server.createMarker(me, "Удалят", 55.0, 37.0)
        val goneResource = server.addResource(gone, "лось")
        val goneLink = server.attachPhoto(gone, byteArrayOf(1, 2, 3))
        engine.bootstrapOrPull()
        val start = cursor()!!
        // Before the deletion, the photo link is stored locally.
        assertNotNull(db.mapMarkerMediaQueries.selectByMarkerId(gone).executeAsList().singleOrNull { it.id == goneLink })

        server.deleteMarker(gone)
        val kept = server.createMarker(me, "Осталась", 55.1, 37.1)
        val resource = server.addResource(kept, "кабан", quantity = 3)
        val link = server.attachPhoto(kept, byteArrayOf(4, 5))
        server.renameUser(me, "Новое имя")
        // A failed pull stores nothing and leaves the cursor where it was.
        server.failNext("GET", "/sync/pull", 500)
        // The pull fails before anything is stored, so the cursor and local tables stay unchanged.
        try { engine.pull(); fail() } catch (e: SyncHttpException) { assertEquals(500, e.statusCode) }
        assertEquals(start, cursor())
        assertNull(db.mapMarkerQueries.selectById(kept).executeAsOneOrNull())

        engine.pull()
        assertEquals(server.lastServerSeq(), cursor())
        assertNull(db.mapMarkerQueries.selectById(gone).executeAsOneOrNull())
        // A pulled marker delete also removes the marker's resource rows and media links locally.
        assertTrue(db.mapMarkerResourceQueries.selectByMarkerId(gone).executeAsList().none { it.id == goneResource })
        assertTrue(db.mapMarkerMediaQueries.selectByMarkerId(gone).executeAsList().isEmpty())
        assertEquals("Осталась", db.mapMarkerQueries.selectById(kept).executeAsOne().title)
        assertEquals(listOf(resource to 3L), db.mapMarkerResourceQueries.selectByMarkerId(kept).executeAsList().map { it.id to it.quantity })
        assertEquals(listOf(link), db.mapMarkerMediaQueries.selectByMarkerId(kept).executeAsList().map { it.id })
        assertEquals("Новое имя", db.userProfileQueries.selectCurrent().executeAsOne().displayName)

        // Nothing new: the cursor stays; more than a page: it follows every page to the end.
        engine.pull()
        assertEquals(server.lastServerSeq(), cursor())
        // 501 new markers are more than one page, so the cursor reaching the server's latest
        // sequence shows every page was followed.
        repeat(501) { server.createMarker(me, "М$it", 56.0, 38.0) }
        engine.pull()
        assertEquals(server.lastServerSeq(), cursor())
        assertNotNull(db.mapMarkerQueries.selectById(server.markers().last().id).executeAsOneOrNull())
    }

    @Test fun onlyRateLimitedCallsAreRetried() = runTest {
        engine.bootstrapOrPull()
        server.clearRequestLog()
        server.failNext("GET", "/sync/pull", 429, times = 2)
        engine.pull()
        // Two 429s and then a success make three requests in all.
        assertRequests(3, "GET /v1/sync/pull")

        server.failNext("GET", "/sync/pull", 429, times = 3)
        try { engine.pull(); fail() } catch (e: SyncHttpException) { assertEquals(429, e.statusCode) }
        // Three 429s exhaust the retries and the last one is thrown: three more requests, six in
        // all.
        assertRequests(6, "GET /v1/sync/pull")

        server.failNext("GET", "/sync/pull", 503)
        try { engine.pull(); fail() } catch (e: SyncHttpException) { assertEquals(503, e.statusCode) }
        // A 503 is not retried, so exactly one more request goes out.
        assertRequests(7, "GET /v1/sync/pull")
    }
}
