/*
 * Picks a unit system and a speed unit from a locale's country code and converts meters per second
 * to km/h or mph; both choices come back as the int constants declared here.
 */
package net.torbevan.utils

import java.util.Locale

class UnitUtils {
    companion object {
        const val UNITSYSTEM_METRIC = 0
        const val UNITSYSTEM_IMPERIAL = 1
        const val UNITSYSTEM_MIXED = 2

        const val UNIT_SPEED_KPH = 0
        const val UNIT_SPEED_MPH = 1

        fun getUnitSystem(locale: Locale): Int {
            // The country code is uppercased before matching, and any country not listed falls
            // back to metric.
            return when(locale.country.toUpperCase()) {
                in listOf("CA", "GB")               -> UNITSYSTEM_MIXED
                in listOf("LR", "MM", "US")     -> UNITSYSTEM_IMPERIAL
                else                                                          -> UNITSYSTEM_METRIC
            }
        }

        fun getSpeedUnit(locale: Locale): Int {
            return when {
                // GB is mixed in getUnitSystem yet uses mph, so it is listed here as well; CA,
                // also mixed, gets km/h.
                getUnitSystem(locale) == UNITSYSTEM_IMPERIAL || locale.country.toUpperCase() in listOf("GB") -> UNIT_SPEED_MPH
                else -> UNIT_SPEED_KPH
            }
        }

        fun speedMetersPerSecondToKPH(mps: Float): Float {
            // For example, 10 m/s gives 36 km/h.
            return mps * 3.6f
        }

        fun speedMetersPerSecondToMPH(mps: Float): Float {
            // For example, 10 m/s gives 22.3694 mph.
            return mps * 2.23694f
        }
    }
}
