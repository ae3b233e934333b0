/*
 * Checks whether two dates fall on the same calendar day in the default time zone, and formats
 * dates with German locale conventions.
 */
package com.obnomex.app.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {

    private val locale: Locale by lazy { Locale.GERMANY }

    /**
     * Checks if Dates have same day
     */
    fun isSameDay(date1: Date?, date2: Date?): Boolean {
        // Stays false when either date is null, including when both are null.
        var sameDay = false

        if (date1 != null && date2 != null) {
            val cal1 = Calendar.getInstance()
            cal1.time = date1

            val cal2 = Calendar.getInstance()
            cal2.time = date2

            // Checks the day, month and year fields rather than milliseconds, so 08:00 and 23:59
            // on one date match.
            sameDay =
                cal1[Calendar.DAY_OF_MONTH] == cal2[Calendar.DAY_OF_MONTH] &&
                        cal1[Calendar.MONTH] == cal2[Calendar.MONTH] &&
                        cal1[Calendar.YEAR] == cal2[Calendar.YEAR]
        }

        return sameDay
    }

    /**
     * formats passed date to pattern in specific locale
     */
    fun formatDate(date: Date, pattern: String): String {
        val formatter = SimpleDateFormat(pattern, locale)
        return formatter.format(date)
    }
}
