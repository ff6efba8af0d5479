/*
 * Checks how AuthorizedApiClient handles a 401 and what message requireAuthSuccess puts in its
 * error. callMe counts refresh calls in its TokenProvider and requests through an HttpSend
 * interceptor. Each case reports status, refreshes and requests sent. authMessage answers every
 * request from an OkHttp interceptor, so no real server is involved.
 */
package guide.puff.mobile.shared.net

import guide.puff.mobile.shared.auth.TokenProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInApiServer

@RunWith(RobolectricTestRunner::class) // Ktor looks for Android classes, which only Robolectric makes work
class AuthRulesTest {
    private val server = StandInApiServer(requestedPort = 0, host = "127.0.0.1").start()

    @After fun stopBackend() = server.stop()

    /** GET /me through AuthorizedApiClient: (status, refreshes asked for, requests sent). */
    private fun callMe(current: String?, fresh: String?): Triple<Int, Int, Int> {
        var refreshes = 0
        var sent = 0
        val provider = object : TokenProvider {
            override suspend fun currentAccessToken() = current
            override suspend fun refreshAndGetAccessToken() = fresh.also { refreshes++ }
        }
        val client = createHttpClient()
        // HttpSend sees every attempt, including the retry, so sent counts what actually went out.
        client.plugin(HttpSend).intercept { request -> sent++; execute(request) }
        val status = runBlocking { AuthorizedApiClient(client, provider).request { url("${server.baseUrl}/me") } }.status
        return Triple(status.value, refreshes, sent)
    }

    @Test fun a401IsRetriedOnceWithTheRefreshedTokenAndNeverAgain() {
        val valid = server.issueTokens(server.createUser("rules@puff.test")).accessToken
        assertEquals(Triple(200, 0, 1), callMe(valid, null))
        // A 401 on the stale token triggers one refresh and one resend with the fresh token.
        assertEquals(Triple(200, 1, 2), callMe("stale", valid))
        // A second 401 after the retry is returned as it is, with no second refresh.
        assertEquals(Triple(401, 1, 2), callMe("stale", "also-stale"))
        // A failed refresh hands the 401 back without a retry.
        assertEquals(Triple(401, 1, 1), callMe("stale", null))
    }

    /** The AuthException message requireAuthSuccess makes of an answer [status] with [body]. */
    private fun authMessage(status: Int, body: String): String? {
        val client = HttpClient(OkHttp) {
            engine {
                // The interceptor builds the response itself and never calls chain.proceed, so no
                // connection is made.
                addInterceptor { chain ->
                    Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status).message("")
                        .header("Content-Type", "application/problem+json").body(body.toResponseBody()).build()
                }
            }
            // The same JSON negotiation as createHttpClient, so the problem body is parsed the
            // same way.
            install(ContentNegotiation) { json() } // as createHttpClient
        }
        // Returns the thrown exception's message, or null if requireAuthSuccess did not throw.
        return runBlocking { runCatching { client.get("http://backend.test/v1/auth/login").requireAuthSuccess() } }
            .exceptionOrNull()?.message
    }

    @Test fun anAuthFailureReadsDetailThenTitleThenTheStatus() {
        assertEquals("Неверный пароль", authMessage(401, """{"title":"Вход не выполнен","detail":"Неверный пароль"}"""))
        assertEquals("Вход не выполнен", authMessage(401, """{"title":"Вход не выполнен"}"""))
        // With an empty body there is no detail or title, so the message falls back to the status
        // code.
        assertEquals("HTTP 503", authMessage(503, ""))
    }
}
