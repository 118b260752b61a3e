/*
 * Declares the key names for the app's settings and supplies a default value for each, passing
 * BaseConfigManager a build-time config location and a file name through its constructor. The
 * defaults are split into two maps: serviceDefaults covers the version-minimum and maintenance
 * keys, and cfgDefaults covers endpoints, timing periods and timeouts, and the trackable-user
 * limit.
 */
package net.torbevan.apps.locatenow.managers

import net.torbevan.apps.locatenow.BuildConfig
import net.torbevan.managers.base.config.BaseConfigManager

class AppConfigManager : BaseConfigManager(BuildConfig.CONFIG_URL, "locnow.json") {
    companion object {
        const val TIMEOUT_MESSAGING_KEEPALIVE = "timeout_messaging_keepalive"

        const val PERIOD_TELEMETRY_RARE = "period_telemetry_rare"
        const val PERIOD_TELEMETRY_LIVE = "period_telemetry_live"
        const val TIMEOUT_MIN_LOCATION = "timeout_min_location"
        const val PERIOD_TELEMETRY_UI = "period_telemetry_ui"
        const val TIMEOUT_CONSIDER_LIVE = "timeout_consider_live"
        const val TIMEOUT_CONSIDER_RECENT = "timeout_consider_recent"
        const val PERIOD_TRACKING_REQ = "period_tracking_requests"
        const val TIMEOUT_TRACKING_REQ = "timeout_tracking_requests"
        const val URL_API = "url_api"
        const val URL_MESSAGING = "url_messaging"
        const val TRACKABLE_USERS_MAX = "trackable_users_max"
        const val MAINTENANCE = "maintenance"
        const val VERSION_CODE_MIN_ANDROID = "version_code_min_android"
        const val VERSION_NAME_MIN_ANDROID = "version_name_min_android"
    }

    /**
     * Values are stored as Any?, so a reader must cast to the stored type: the version code is an
     * Int, the version name a String and maintenance a Boolean.
     */
    override val serviceDefaults = hashMapOf<String, Any?>(
        VERSION_CODE_MIN_ANDROID to 10,
        VERSION_NAME_MIN_ANDROID to "0.2.2",
        MAINTENANCE to false
    )

    /**
     * Most timings are Long, but the keep-alive timeout and the user limit are Int, so casting
     * those two to Long fails. As worked numbers, 20 * 60000L is 1,200,000 and 1 * 60 * 60000L is
     * 3,600,000.
     */
    override val cfgDefaults = hashMapOf<String, Any?>(
        URL_API to "https://api.appvendor.example",
        URL_MESSAGING to "tcp://appvendor.example",
        TIMEOUT_MESSAGING_KEEPALIVE to 30000,
        PERIOD_TELEMETRY_RARE to 20 * 60000L,
        PERIOD_TELEMETRY_LIVE to 5 * 1000L,
        TIMEOUT_MIN_LOCATION to 6000L,
        PERIOD_TELEMETRY_UI to 250L,
        TIMEOUT_CONSIDER_LIVE to 15000L,
        TIMEOUT_CONSIDER_RECENT to 1 * 60 * 60000L,
        PERIOD_TRACKING_REQ to 15000L,
        TIMEOUT_TRACKING_REQ to 45000L,
        TRACKABLE_USERS_MAX to 4
    )
}
