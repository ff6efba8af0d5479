package guide.puff.mobile.shared.net

/**
 * Backend location. The default points at the host machine as seen from the
 * Android emulator (`10.0.2.2`).
 */
data class ApiConfig(
    val baseUrl: String = "http://10.0.2.2:8080/v1",
)
