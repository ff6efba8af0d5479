/*
 * Unregisters the location listener when invoked as a completion or cancellation handler, whatever
 * the cause, null included.
 */
package guide.puff.mobile.androidapp

import android.location.LocationManager

internal class LocationListenerRemover(
    private val locationManager: LocationManager,
    private val listener: LocationContinuationListener,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        locationManager.removeUpdates(listener)
    }
}
