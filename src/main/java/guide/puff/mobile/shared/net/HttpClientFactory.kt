package guide.puff.mobile.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * The shared HTTP client on the platform engine. JSON bodies use the same settings as the rest of
 * the app (unknown keys are ignored, defaults are not encoded). Non-2xx responses are returned,
 * not thrown: callers check the status themselves (requireSuccess, requireAuthSuccess, 401/404).
 */
fun createHttpClient(): HttpClient = HttpClient(httpEngineFactory()) {
    expectSuccess = false
    install(ContentNegotiation) {
        json(Json { ignoreUnknownKeys = true })
    }
}
