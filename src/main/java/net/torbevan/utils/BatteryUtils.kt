package net.torbevan.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class BatteryUtils {
    /**
     * Levels are EXTRA_LEVEL divided by EXTRA_SCALE, e.g. 45 / 100 = 0.45. getChargingState gives
     * false, never null, when no status intent exists.
     */
    companion object {
        /**
         * A null receiver just reads the sticky battery broadcast without registering anything.
         */
        private fun getStatusIntent(context: Context): Intent? =
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        /** @return Battery level, 0.0-1.0, or `null` if it couldn't be determined */
        fun getLevel(context: Context) = getStatusIntent(context)?.let { statusIntent ->
            statusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1).toFloat() /
                statusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        }

        /** @return true if the battery is charging or full */
        fun getChargingState(context: Context) = getStatusIntent(context)?.getIntExtra(
            BatteryManager.EXTRA_STATUS, -1
        ).let { state -> state == BatteryManager.BATTERY_STATUS_CHARGING ||
            state == BatteryManager.BATTERY_STATUS_FULL}
    }
}
