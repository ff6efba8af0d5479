/*
 * Checks when CapturedMediaRepository.uploadPending keeps a photo queued and when it marks it
 * failed, and that retryFailedUploads requeues failed photos. uploadOnce inserts one pending row
 * and replays any earlier failures. It then arms the server to fail the next upload-session
 * request with the given status and runs one upload pass. Finally it reads and deletes the row, so
 * the next call starts clean.
 */
package guide.puff.mobile.shared.media

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import guide.puff.mobile.androidapp.AppJobTest
import guide.puff.mobile.shared.auth.TokenProvider
import guide.puff.mobile.shared.db.PuffDatabase
import guide.puff.mobile.shared.net.ApiConfig
import guide.puff.mobile.shared.net.AuthorizedApiClient
import guide.puff.mobile.shared.net.createHttpClient
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** When CapturedMediaRepository.uploadPending gives a photo up, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CapturedMediaRulesTest : AppJobTest() {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = PuffDatabase(AndroidSqliteDriver(PuffDatabase.Schema, context, null))
    private val files = AppFileStore(context)
    private val tokens = object : TokenProvider {
        // Runs in the object's initializer, so one user and token are issued when the test
        // instance is built.
        val token = server.issueTokens(server.createUser("media@puff.test")).accessToken
        override suspend fun currentAccessToken() = token
        override suspend fun refreshAndGetAccessToken(): String? = null
    }
    private val repo = createHttpClient().let { http ->
        CapturedMediaRepository(db, MediaApi(ApiConfig(server.baseUrl), AuthorizedApiClient(http, tokens), http), files)
    }

    /** A photo captured [age] ago that failed [attempts] times, then one upload run that answers [status]. */
    private fun uploadOnce(status: Int?, age: Duration = Duration.ZERO, attempts: Int = 0, withFile: Boolean = true): Pair<String, Long> {
        // nanoTime keeps row ids distinct across calls within one test.
        val id = "d${System.nanoTime()}"
        // Without a file the path leads nowhere, so the failure comes from the missing file rather
        // than from a server answer.
        val path = if (withFile) files.writeBytes("pending_media/$id.jpg", byteArrayOf(1, 2, 3)) else "/missing/$id.jpg"
        val created = Instant.now().minus(age).toString()
        db.capturedMediaQueries.insert(id, path, "image/jpeg", 3, created, created)
        // Each call adds one to attemptCount, so attempts sets how many failures the row already
        // has.
        repeat(attempts) { db.capturedMediaQueries.incrementAttempts("earlier", created, id) }
        // A null status arms no failure, leaving the server to answer normally.
        if (status != null) server.failNext("POST", "/media/upload-sessions", status)
        runBlocking { repo.uploadPending() }
        val row = db.capturedMediaQueries.selectById(id).executeAsOne()
        db.capturedMediaQueries.deleteById(id)
        return row.status to row.attemptCount
    }

    @Test fun giveUpRules() {
        // Client errors end at once; rate limits and server errors are tried again.
        assertEquals("FAILED" to 1L, uploadOnce(413))
        // 429 and 503 only count an attempt; the photo stays pending.
        assertEquals("PENDING_UPLOAD" to 1L, uploadOnce(429))
        assertEquals("PENDING_UPLOAD" to 1L, uploadOnce(503))
        assertEquals("PENDING_UPLOAD" to 1L, uploadOnce(null, withFile = false))
        // The 30th failure, or any failure of a photo two weeks old, gives up.
        assertEquals("PENDING_UPLOAD" to 29L, uploadOnce(503, attempts = 28))
        assertEquals("FAILED" to 30L, uploadOnce(503, attempts = 29))
        assertEquals("FAILED" to 30L, uploadOnce(null, attempts = 29, withFile = false))
        // Age is measured from the creation time. At 14 days even a first retriable failure gives
        // up, while at 13 days it does not.
        assertEquals("FAILED" to 1L, uploadOnce(503, age = Duration.ofDays(14)))
        assertEquals("PENDING_UPLOAD" to 1L, uploadOnce(503, age = Duration.ofDays(13)))

        // A manual sync puts failed photos back in the queue with a fresh count.
        val id = "failed"
        db.capturedMediaQueries.insert(id, "/missing.jpg", "image/jpeg", 3, Instant.now().toString(), Instant.now().toString())
        db.capturedMediaQueries.markFailed("HTTP 413", Instant.now().toString(), id)
        // Resets both status and count, so the requeued photo again gets the full number of
        // attempts.
        repo.retryFailedUploads()
        val row = db.capturedMediaQueries.selectById(id).executeAsOne()
        assertEquals("PENDING_UPLOAD" to 0L, row.status to row.attemptCount)
    }
}
