/*
 * Resumes a suspended coroutine with the first location update, then stops listening for further
 * updates.
 */
package guide.puff.mobile.androidapp

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

import kotlinx.coroutines.CancellableContinuation

class LocationContinuationListener internal constructor(
    private val locationManager: LocationManager,
    private val cont: CancellableContinuation<Location>,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        locationManager.removeUpdates(this)
        // The isActive check skips a continuation that is already finished or cancelled, and the
        // empty handler ignores a cancellation that races the resume.
        if (cont.isActive) cont.resume(location) { _, _, _ -> }
    }
}
