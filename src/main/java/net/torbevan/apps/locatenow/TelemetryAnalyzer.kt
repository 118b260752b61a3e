/*
 * Turns a Telemetry record into a freshness level and into display strings for the UI. Freshness
 * compares the record's timestamp with the repository's last sync time against two configured
 * timeouts. getReadableUpdateState uses that freshness to pick a "live" label first, and otherwise
 * falls back to relative or calendar wording. The remaining methods format location, accuracy,
 * speed and battery. Location, speed and battery return the shared "not available" string when
 * their field is missing, while accuracy returns an empty string. All text comes from Resources,
 * and speed units and weekday names follow the default locale.
 */
package net.torbevan.apps.locatenow

import android.content.Context
import android.content.res.Resources
import android.text.format.DateUtils

import java.util.Calendar
import java.util.Locale

import net.torbevan.apps.locatenow.data.AppRepo
import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.apps.locatenow.managers.AppConfigManager
import net.torbevan.apps.locatenow.managers.LocationManager
import net.torbevan.utils.DateTimeUtils
import net.torbevan.utils.UnitUtils

class TelemetryAnalyzer(
        private val config: AppConfigManager,
        private val repo: AppRepo,
        private val res: Resources
        ) {
    /**
     * Resolved once at construction and reused as the placeholder for every missing field.
     */
    private val valueNa = res.getString(R.string.telemetry_value_na)

    companion object {
        /**
         * No data has been recorded for the telemetry field yet
         */
        const val FRESHNESS_NONE = 0

        /**
         * The values of the field have been updated just recently
         */
        const val FRESHNESS_LIVE = 1

        /**
         * The values of the field have been recently updated but aren't live
         */
        const val FRESHNESS_RECENT = 5

        /**
         * The values of the field have been updated some time ago
         */
        const val FRESHNESS_STALE = 16
    }

    /**
     * Ages are measured back from repo.syncedTime, not from the device clock. Example: syncedTime
     * 1,000,000 ms, live timeout 60,000 and recent timeout 600,000; a record at 950,000 is LIVE,
     * one at 500,000 is RECENT and one at 300,000 is STALE.
     */
    fun getFreshness(telemetry: Telemetry?): Int {
        if (telemetry == null) {
            return FRESHNESS_NONE
        }
        if (telemetry.time == null) {
            return FRESHNESS_NONE
        }
        val time = telemetry.time!!
        // Both comparisons are inclusive, and a timestamp later than syncedTime also counts as
        // live. The config values are cast to Number, so Int or Long settings both work, but any
        // other type throws ClassCastException.
        if (time.time >= repo.syncedTime - (config.getValue(AppConfigManager.TIMEOUT_CONSIDER_LIVE) as Number).toLong()) {
            return FRESHNESS_LIVE
        }
        if (time.time >= repo.syncedTime - (config.getValue(AppConfigManager.TIMEOUT_CONSIDER_RECENT) as Number).toLong()) {
            return FRESHNESS_RECENT
        }
        return FRESHNESS_STALE
    }

    /**
     * Every field defaults to empty or false, so early returns can leave updateDate blank.
     */
    data class ReadableUpdateState(
            val withinSevenDays: Boolean = false,
            val updateState: String = "",
            val updateDate: String = ""
    )

    fun getReadableUpdateState(context: Context, telemetry: Telemetry): ReadableUpdateState {
        if (telemetry.time == null) {
            return ReadableUpdateState(false, valueNa)
        }

        val calendar = Calendar.getInstance()
        calendar.time = telemetry.time
        /**
         * Holds the numeric date with the year, and is cleared wherever the wording is relative,
         * so updateDate is empty for "minutes ago" style output.
         */
        var time = DateUtils.formatDateTime(context, telemetry.time!!.time,
                DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_YEAR)
        val timeSpecifiedStr = " " + res.getString(R.string.telemetry_at_time, DateUtils.formatDateTime(context, telemetry.time!!.time,
                DateUtils.FORMAT_SHOW_TIME))
        var withinSevenDays = true

        /**
         * Checked after the date strings are built; a live record returns with updateDate left
         * empty.
         */
        if (getFreshness(telemetry) == FRESHNESS_LIVE) {
            return ReadableUpdateState(
                    true,
                    res.getString(R.string.telemetry_live)
            )
        }

        val status = StringBuilder()
        /**
         * Any other day description appends nothing. The result is then an empty status with
         * withinSevenDays still true.
         */
        when (DateTimeUtils.getDayDescription(telemetry.time!!)) {
            DateTimeUtils.DAY_DESC_TODAY -> {
                // Example: a diff of 30,000 ms gives "less than a minute". A diff of 150,000 ms
                // gives 2 minutes, because integer division drops the remainder. A diff of
                // 3,600,000 ms or more shows only the clock time.
                val diff = repo.syncedTime - telemetry.time!!.time
                if (diff < 1000 * 60) {
                    status.append(res.getString(R.string.telemetry_lessthanminute_ago))
                    time = ""
                }
                else if (diff >= 1000 * 60 * 60) {
                    status.append(timeSpecifiedStr)
                }
                else {
                    status.append(res.getString(R.string.telemetry_minutes_ago, diff / (1000 * 60)))
                    time = ""
                }
            }
            DateTimeUtils.DAY_DESC_YESTERDAY -> {
                status.append(res.getString(R.string.yesterday))
                status.append(timeSpecifiedStr)
            }
            DateTimeUtils.DAY_DESC_LAST_SEVENDAYS -> {
                // Uses the calendar set from the telemetry time above to get the full weekday
                // name.
                val dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
                status.append(res.getString(R.string.telemetry_on_day, dayOfWeek))
                status.append(timeSpecifiedStr)
            }
            // Older records show the full date followed by the time, and are flagged as outside
            // the seven-day window.
            DateTimeUtils.DAY_DESC_OTHER -> {
                withinSevenDays = false
                status.append(time)
                status.append(timeSpecifiedStr)
            }
        }

        /**
         * trim removes the leading space of timeSpecifiedStr when it starts the status (today,
         * over an hour ago), and capitalize upper-cases the first letter.
         */
        return ReadableUpdateState(
                withinSevenDays,
                status.toString().trim().capitalize(),
                time
        )
    }

    fun getReadableLocation(telemetry: Telemetry): String {
        if (telemetry.locCoordsEmpty()) {
            return valueNa
        }

        // Seven decimals each, separated by a space. The default locale decides the decimal
        // separator.
        return String.format("%1.7f %2.7f", telemetry.latitude, telemetry.longitude)
    }

    /**
     * Returns the "roughly" text only when accuracy is present and LocationManager judges it
     * inaccurate; a null or accurate value gives an empty string.
     */
    fun getReadableLocAccuracy(telemetry: Telemetry): String {
        val status = telemetry.accuracy?.let {
            if (!LocationManager.isAccurate(it.toFloat())) {
                res.getString(R.string.telemetry_location_roughly)
            } else {
                ""
            }
        }

        return status ?: ""
    }

    fun getReadableSpeed(telemetry: Telemetry): String {
        if (telemetry.speed == null) {
            return valueNa
        }

        val locale = Locale.getDefault()
        val speedUnit = UnitUtils.getSpeedUnit(locale)
        val value = telemetry.speed!!

        // Converts from metres per second; a unit other than KPH or MPH yields an empty string.
        return when (speedUnit) {
            UnitUtils.UNIT_SPEED_KPH -> {
                res.getString(R.string.speed_kph, UnitUtils.speedMetersPerSecondToKPH(value))
            }
            UnitUtils.UNIT_SPEED_MPH -> {
                res.getString(R.string.speed_mph, UnitUtils.speedMetersPerSecondToMPH(value))
            }
            else -> {
                ""
            }
        }
    }

    fun getReadableBattLevel(telemetry: Telemetry): String {
        if (telemetry.batteryLevel == null) {
            return valueNa
        }

        return res.getString(R.string.telemetry_battery_level, telemetry.batteryLevel)
    }
}
