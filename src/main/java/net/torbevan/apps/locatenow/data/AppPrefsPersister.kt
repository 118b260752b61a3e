/*
 * Persists app values in the "locnow" shared preferences store by extending SharedPrefsPersister.
 * save always hands the value to the base class first. For the map camera position and the last
 * tracking request, it then also writes the value's parts under separate sub-keys. load answers
 * those two keys from the sub-keys and passes every other key to the base class. The companion's
 * sub-key names tie the two halves together, so save and load must keep using the same ones.
 */
package net.torbevan.apps.locatenow.data

import android.content.Context

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

import net.torbevan.apps.locatenow.data.AppPersisterKeys.Companion.MAP_CAMERA_POSITION
import net.torbevan.apps.locatenow.data.AppPersisterKeys.Companion.TRACKING_REQ_LAST
import net.torbevan.apps.locatenow.entities.TrackingRequest
import net.torbevan.data.SharedPrefsPersister
import net.torbevan.data.base.BaseSharedPrefsPersister
import net.torbevan.entities.base.Client

@Deprecated(message = "use AppDbPersister instead")
class AppPrefsPersister(context: Context) : SharedPrefsPersister(context, "locnow") {

    override fun save(key: String, value: Any?) {
        super.save(key, value)

        when (key) {
            MAP_CAMERA_POSITION -> saveMapCamPosition(value as? CameraPosition)
            TRACKING_REQ_LAST -> saveTrackingReqLast(value as? TrackingRequest)
        }
    }

    /**
     * The result goes through the callback. The unchecked cast to R means a caller loading the
     * camera key must expect a CameraPosition or null, and a caller loading the tracking key must
     * expect a TrackingRequest.
     */
    override fun <R> load(key: String, callback: (R?) -> Unit) {
        when (key) {
            MAP_CAMERA_POSITION -> return callback(loadMapCamPosition() as R)
            TRACKING_REQ_LAST -> return callback(loadTrackingReqLast() as R)
        }

        super.load(key, callback)
    }

    /**
     * A null request is written as time 0, sender type -1 and sender id 0. These are the same
     * defaults loadTrackingReqLast reads, so loading afterwards yields a request with those values
     * rather than null.
     */
    private fun saveTrackingReqLast(trackingRequest: TrackingRequest?) = withEditor {
        putLong(PKEY_TRACKING_REQ_LAST_TIME, trackingRequest?.time ?: 0L)
        putInt(PKEY_TRACKING_REQ_LAST_SENDER_TYPE, trackingRequest?.sender?.clientType ?: -1)
        putLong(PKEY_TRACKING_REQ_LAST_SENDER_ID, trackingRequest?.sender?.id ?: 0L)
    }

    /**
     * This always builds a new TrackingRequest, even when nothing was saved. Missing keys give
     * time 0 and a Client of type -1 and id 0.
     */
    private fun loadTrackingReqLast(): TrackingRequest {
        val request = TrackingRequest()
        request.time = sharedPrefs.getLong(PKEY_TRACKING_REQ_LAST_TIME, 0L)
        request.sender = Client(
            sharedPrefs.getInt(PKEY_TRACKING_REQ_LAST_SENDER_TYPE, -1),
            sharedPrefs.getLong(PKEY_TRACKING_REQ_LAST_SENDER_ID, 0L)
        )
        return request
    }

    /**
     * A null position removes all three sub-keys, so loadMapCamPosition then returns null.
     * Otherwise latitude and longitude are narrowed from Double to Float, which keeps only about
     * seven significant digits.
     */
    private fun saveMapCamPosition(camPosition: CameraPosition?) = withEditor {
        if (camPosition == null) {
            remove(PKEY_MAP_CAM_POSITION_LAT)
            remove(PKEY_MAP_CAM_POSITION_LON)
            remove(PKEY_MAP_CAM_POSITION_ZOOM)
        }
        camPosition?.let { camPos ->
            putFloat(PKEY_MAP_CAM_POSITION_LAT, camPos.target.latitude.toFloat())
            putFloat(PKEY_MAP_CAM_POSITION_LON, camPos.target.longitude.toFloat())
            putFloat(PKEY_MAP_CAM_POSITION_ZOOM, camPos.zoom)
        }
    }

    /**
     * A position is returned only when all three sub-keys exist. The 0f and 12f defaults therefore
     * never apply, since contains has already confirmed each key.
     */
    private fun loadMapCamPosition(): CameraPosition? {
        return if (sharedPrefs.contains(PKEY_MAP_CAM_POSITION_LAT)
            && sharedPrefs.contains(PKEY_MAP_CAM_POSITION_LON)
            && sharedPrefs.contains(PKEY_MAP_CAM_POSITION_ZOOM)
        ) {
            CameraPosition.Builder()
                .target(
                    LatLng(
                        sharedPrefs.getFloat(PKEY_MAP_CAM_POSITION_LAT, 0f).toDouble(),
                        sharedPrefs.getFloat(PKEY_MAP_CAM_POSITION_LON, 0f).toDouble()
                    )
                )
                .zoom(sharedPrefs.getFloat(PKEY_MAP_CAM_POSITION_ZOOM, 12f))
                .build()
        } else null
    }

    companion object {
        @JvmField internal val PKEY_MAP_CAM_POSITION_LAT = BaseSharedPrefsPersister.prefsKey(MAP_CAMERA_POSITION, "latitude")
        @JvmField internal val PKEY_MAP_CAM_POSITION_LON = BaseSharedPrefsPersister.prefsKey(MAP_CAMERA_POSITION, "longitude")
        @JvmField internal val PKEY_MAP_CAM_POSITION_ZOOM = BaseSharedPrefsPersister.prefsKey(MAP_CAMERA_POSITION, "zoom")

        @JvmField internal val PKEY_TRACKING_REQ_LAST_TIME = BaseSharedPrefsPersister.prefsKey(TRACKING_REQ_LAST, "time")
        @JvmField internal val PKEY_TRACKING_REQ_LAST_SENDER_TYPE = BaseSharedPrefsPersister.prefsKey(TRACKING_REQ_LAST, "sender_type")
        @JvmField internal val PKEY_TRACKING_REQ_LAST_SENDER_ID = BaseSharedPrefsPersister.prefsKey(TRACKING_REQ_LAST, "sender_id")
    }
}
