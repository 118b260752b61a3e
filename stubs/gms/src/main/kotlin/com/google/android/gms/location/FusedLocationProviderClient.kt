// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient (play-services-location cannot run here): merges the providers of Android's LocationManager, so locations set there (e.g. by Robolectric's ShadowLocationManager) reach the caller.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import java.util.concurrent.RejectedExecutionException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(context: Context) {

    private val sysLocManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, List<LocationListener>>()

    /** The newest last-known location of any provider, or null if none has one. */
    val lastLocation: Task<Location>
        get() = Tasks.forResult(sysLocManager.allProviders
            .mapNotNull { sysLocManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time })

    /**
     * Listens on every active provider (all but GPS unless high accuracy is asked for), at most
     * once per fastest interval each, on [looper]. A callback already registered is re-registered.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        removeLocationUpdates(callback)
        listeners[callback] = sysLocManager.allProviders
            .filter { it != LocationManager.PASSIVE_PROVIDER }
            .filter { request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY || it != LocationManager.GPS_PROVIDER }
            .map { provider ->
                val listener = LocationListener { location ->
                    callback.onLocationResult(LocationResult(listOf(location)))
                }
                // A looper that has quit gets no updates (the real client does not throw here).
                try {
                    sysLocManager.requestLocationUpdates(provider, request.fastestInterval, 0f, listener, looper)
                } catch (e: RejectedExecutionException) { }
                listener
            }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.forEach { sysLocManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
