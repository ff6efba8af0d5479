package guide.puff.mobile.shared.net

import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.okhttp.OkHttp

/** Android uses OkHttp. */
fun httpEngineFactory(): HttpClientEngineFactory<*> = OkHttp
