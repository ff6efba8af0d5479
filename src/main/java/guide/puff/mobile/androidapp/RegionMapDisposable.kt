package guide.puff.mobile.androidapp

import androidx.compose.runtime.DisposableEffectResult

/** Stops the local tile server when the region map leaves composition. */
class RegionMapDisposable(private val server: PmtilesTileServer) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        server.stop()
    }
}
