package com.obnomex.app.util

import java.util.Calendar

/**
 * Checks if calendar date is after or equal the given date
 */
fun Calendar.isAfterOrEqual(calendar: Calendar): Boolean {
    // This compares absolute instants in milliseconds. For example, 12:00 UTC and 13:00 CET on the
    // same date count as equal.
    return this.time.after(calendar.time) || this.time.time == calendar.time.time
}
