/*
 * Tracks the device position through the fused location provider, caching the latest fix with its
 * arrival time and pushing each fix to locationUpdateIndicators. startLocationTracking sets the
 * request interval, seeds the cache from the last known location, then registers locationCallback
 * on the given looper; stopLocationTracking clears the flag and unregisters it.
 * requestLastLocation answers from the cache while it is under a minute old and otherwise asks the
 * provider. The tracking flag blocks a second start, and it stops registration if tracking is
 * stopped while the first lookup is still pending.
 */
package net.torbevan.apps.locatenow.managers

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import net.torbevan.bricks.ValueUpdateIndicatorHost
import net.torbevan.utils.Logger
import kotlin.math.max

class LocationManager(private val appContext: Context) {

    companion object {
        private const val TIMEOUT_LOCATION_FRESHNESS: Long = 60000
        private const val ACCURACY_SPEED_MIN = 10.0f // otherwise speed will be discarded

        /**
         * Accuracy must lie in (0, 10]: 5.0 passes, while 0 and 12.0 fail.
         */
        fun isAccurate(accuracy: Float): Boolean {
            return accuracy <= ACCURACY_SPEED_MIN && accuracy > 0
        }

        /**
         * For example, accuracy 8 with speed 3.2 gives 3.2, but accuracy 15 or speed 0 gives null.
         */
        fun getSpeedIfAccurate(loc: Location): Float? {
            return if (isAccurate(loc.accuracy) && loc.speed > 0) loc.speed
            else null
        }
    }

    val isSupported: Boolean get() {
        val pm = appContext.packageManager
        return pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)
    }

    private val sysLocManager = appContext.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    /**
     * This is written from provider callbacks and read by requestLastLocation.
     */
    @Volatile private var location: Location? = null
    /**
     * This stays -1 until the first fix. It records arrival time on this device, not the fix's own
     * time.
     */
    private var locationTimestamp: Long = -1
    var tracking = false
        private set
    val locationUpdateIndicators = ValueUpdateIndicatorHost<Location>()

    private var fusedLocationClient: FusedLocationProviderClient
    private var locationRequest: LocationRequest

    init {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext)
        locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    /**
     * The fix is stored and stamped before listeners are notified, so a listener that calls
     * requestLastLocation gets this fix back from the cache.
     */
    private fun updateLocation(location: Location) {
        this.location = location
        locationTimestamp = System.currentTimeMillis()
        locationUpdateIndicators.update(location)
    }

    @Suppress("MissingPermission")
    fun startLocationTracking(period: Long, looper: Looper) {
        // A repeat call is ignored, so its period is not applied; to change the period, stop
        // tracking first.
        if (tracking) return

        tracking = true

        adjustLocationRequest(period)
        try {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    // no cached fix is possible; updates are requested anyway, unless tracking
                    // was stopped while the lookup was pending
                    if (location != null) this.updateLocation(location)

                    if (tracking) fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, looper)
                }
                .addOnFailureListener {
                    // Resetting the flag lets a later start try again.
                    tracking = false
                    Logger.log(it.message ?: "", appContext, "LocationManager::startLocationTracking")
                }
        } catch (e: SecurityException) {
            // The flag is reset so a later call, such as after the permission is granted, can
            // retry.
            tracking = false
            Logger.unexpected("SecurityException", appContext, "LocationManager::startLocationTracking")
        }
    }

    fun stopLocationTracking() {
        tracking = false
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * The fastest interval is half the period, with a floor of 1000: a period of 5000 gives 2500,
     * and a period of 1500 gives 1000 rather than 750.
     */
    private fun adjustLocationRequest(period: Long) {
        locationRequest.interval = period
        locationRequest.fastestInterval = max(period / 2, 1000)
    }

    private fun locationValid(): Boolean {
        // A fix stamped at 10,000 is valid up to a current time of 70,000 and stale from 70,001.
        return location != null && locationTimestamp >= System.currentTimeMillis() - TIMEOUT_LOCATION_FRESHNESS
    }

    /**
     * The callback runs at once when the cache is fresh, and later from the task otherwise. It
     * gets null when the provider has no last location.
     */
    fun requestLastLocation(callback: (Location?) -> Unit) {
        if (locationValid()) {
            callback(location)
            return
        }

        try {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    if (location != null) this.updateLocation(location)
                    callback(location)
                }
        } catch (e: SecurityException) {
            callback(null)
        }
    }

    private val locationCallback = object: LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            // Only the newest location in each result batch is kept.
            result?.lastLocation?.let { location ->
                updateLocation(location)
            }
        }
    }
}
