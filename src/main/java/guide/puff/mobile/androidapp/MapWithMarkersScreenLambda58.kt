package guide.puff.mobile.androidapp

import androidx.compose.runtime.Composer

/**
 * latitude and longitude are fixed at construction, so a moved point needs a new instance.
 */
class MapWithMarkersScreenLambda58(
    val latitude: Double,
    val longitude: Double,
    val onConfirm: () -> Unit,
    val onDismiss: () -> Unit
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        mapWithMarkersLambda58(
            latitude = latitude, longitude = longitude, onConfirm = onConfirm, onDismiss = onDismiss, composer = composer, changed = changed            )
    }
}
