/*
 * Classifies a date against the current local calendar day as today, yesterday, within the last
 * seven days, or other. It compares year, month and day-of-month rather than elapsed milliseconds.
 */
package net.torbevan.utils

import java.util.Calendar
import java.util.Date

class DateTimeUtils {

    companion object {

        const val DAY_DESC_TODAY = 0
        const val DAY_DESC_YESTERDAY = 1
        const val DAY_DESC_LAST_SEVENDAYS = 2
        const val DAY_DESC_OTHER = 10

        private fun isToday(dateCal: Calendar, nowCal: Calendar): Boolean {
            return dateCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)
                    && dateCal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH)
                    && dateCal.get(Calendar.DAY_OF_MONTH) == nowCal.get(Calendar.DAY_OF_MONTH)
        }

        fun isToday(date: Date): Boolean {
            val dateCal = Calendar.getInstance().also { it.time = date }
            val nowCal = Calendar.getInstance()
            return isToday(dateCal, nowCal)
        }

        fun getDayDescription(date: Date): Int {
            val dateCal = Calendar.getInstance().also { it.time = date }
            val nowCal = Calendar.getInstance()

            if (isToday(dateCal, nowCal)) return DAY_DESC_TODAY

            // Steps a copy of the date forward one day at a time. If one step lands on today the
            // result is yesterday, and two to seven steps give the last-seven-days code. A date
            // more than seven days old, or one in the future, ends as DAY_DESC_OTHER.
            val yesterdayCal = Calendar.getInstance().also { it.time = dateCal.time }
            var day = DAY_DESC_YESTERDAY
            for (i in 1..7) {
                yesterdayCal.add(Calendar.DAY_OF_MONTH, 1)
                if (isToday(yesterdayCal, nowCal)) {
                    day =
                        if (i == DAY_DESC_YESTERDAY) DAY_DESC_YESTERDAY else DAY_DESC_LAST_SEVENDAYS
                    break
                }
                day = DAY_DESC_OTHER
            }
            return day
        }

    }
}
