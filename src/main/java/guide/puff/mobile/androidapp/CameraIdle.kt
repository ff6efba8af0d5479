package guide.puff.mobile.androidapp

/** Map camera position at rest: geographic centre + MapLibre zoom. */
internal data class CameraIdle(
    val lat: Double,
    val lon: Double,
    val zoom: Double,
)
