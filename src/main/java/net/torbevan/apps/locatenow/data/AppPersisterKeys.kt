/*
 * Holds the string keys under which the app's persisters save and load values, so changing a value
 * here leaves data stored under the old key unread.
 */
package net.torbevan.apps.locatenow.data

class AppPersisterKeys {
    companion object {
        const val MODE_INVISIBLE = "mode_invisible"
        const val MAP_CAMERA_POSITION = "map_camera_position"
        const val MAP_TYPE = "map_type"
        const val TRACKABLE_TELEMETRY = "trackable_telemetry"
        const val TRACKING_REQ_LAST = "tracking_request_last"
        const val CONTACTS = "contacts"
        const val CONTACTS_TIMESTAMP = "contacts_timestamp"
    }
}
