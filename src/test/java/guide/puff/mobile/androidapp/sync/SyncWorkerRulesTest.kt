/*
 * Builds a SyncWorker through AppWorkerFactory, with a fresh SyncEngine and repositories over an
 * in-memory database. It runs doWork once with a chosen run-attempt count and checks the Result it
 * returns. The access token belongs to a user created for that run, and the provider never
 * refreshes it. Failures are injected in two ways: the next GET /teams answers a chosen status, or
 * the client points at a local port where nothing listens.
 */
package guide.puff.mobile.androidapp.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import guide.puff.mobile.androidapp.AppJobTest
import guide.puff.mobile.shared.auth.TokenProvider
import guide.puff.mobile.shared.db.PuffDatabase
import guide.puff.mobile.shared.maps.MapRegionApi
import guide.puff.mobile.shared.maps.OfflineMapRepository
import guide.puff.mobile.shared.markers.MarkerApi
import guide.puff.mobile.shared.media.AppFileStore
import guide.puff.mobile.shared.media.CapturedMediaRepository
import guide.puff.mobile.shared.media.MediaApi
import guide.puff.mobile.shared.net.ApiConfig
import guide.puff.mobile.shared.net.AuthorizedApiClient
import guide.puff.mobile.shared.net.createHttpClient
import guide.puff.mobile.shared.sync.SyncEngine
import guide.puff.mobile.shared.team.ActiveTeamRepository
import guide.puff.mobile.shared.team.TeamApi
import guide.puff.mobile.shared.user.UserApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SyncWorker's answer to WorkManager, built by the app's worker factory, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerRulesTest : AppJobTest() {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each call builds its own database, user, HTTP client and factory, so runs share no local
     * database.
     */
    private fun run(attempt: Int, baseUrl: String = server.baseUrl): Result {
        val db = PuffDatabase(AndroidSqliteDriver(PuffDatabase.Schema, context, null))
        val tokens = object : TokenProvider {
            // nanoTime makes each email unique, because every run creates a new user on the same
            // server.
            val token = server.issueTokens(server.createUser("w${System.nanoTime()}@puff.test")).accessToken
            override suspend fun currentAccessToken() = token
            // There is no refresh: this provider only ever gives the first token.
            override suspend fun refreshAndGetAccessToken(): String? = null
        }
        val config = ApiConfig(baseUrl)
        val http = createHttpClient()
        val client = AuthorizedApiClient(http, tokens)
        val factory = AppWorkerFactory(
            SyncEngine(db, MarkerApi(config, client), TeamApi(config, client), UserApi(config, client), ActiveTeamRepository(db), "d"),
            CapturedMediaRepository(db, MediaApi(config, client, http), AppFileStore(context)),
            http, MapRegionApi(config, client), OfflineMapRepository(db),
        )
        // setRunAttemptCount fixes the attempt number the worker sees, and that number decides
        // between retry and failure below.
        val worker = TestListenableWorkerBuilder<SyncWorker>(context).setWorkerFactory(factory).setRunAttemptCount(attempt).build()
        return runBlocking { worker.doWork() }
    }

    private fun runAnswering(status: Int, attempt: Int): Result {
        // Only the next GET /teams fails. Later requests are answered normally.
        server.failNext("GET", "/teams", status)
        return run(attempt)
    }

    @Test fun retriesServerErrorsAndNetworkFailuresFiveTimesAndFailsOtherStatuses() {
        assertEquals(Result.success(), run(0))
        // 503 and 500 give retry while the attempt count is under 5, so attempt 4 still retries.
        // At attempt 5 the same 503 fails. 403 and 404 fail on the first attempt.
        assertEquals(Result.retry(), runAnswering(503, 0))
        assertEquals(Result.retry(), runAnswering(500, 4))
        assertEquals(Result.failure(), runAnswering(503, 5))
        assertEquals(Result.failure(), runAnswering(403, 0))
        assertEquals(Result.failure(), runAnswering(404, 0))
        // Nobody listening: not an HTTP answer, tried again the same way.
        val closed = "http://127.0.0.1:1/v1"
        // A refused connection follows the same rule: retry at attempt 0, failure at attempt 5.
        assertEquals(Result.retry(), run(0, closed))
        assertEquals(Result.failure(), run(5, closed))
    }
}
