/*
 * Counts calendar days between two dates by day of year, ignoring time of day; the result is
 * non-negative in either order.
 */
package com.quavaren.wallaby.ext

import java.util.Calendar

import kotlin.math.abs

fun Calendar.daysBetween(other: Calendar): Int {
    return if (get(Calendar.YEAR) == other.get(Calendar.YEAR)) {
        abs(get(Calendar.DAY_OF_YEAR) - other.get(Calendar.DAY_OF_YEAR))
    } else {
        val cal1: Calendar
        val cal2: Calendar
        // Works on clones so that add never moves the caller's calendars; cal1 always holds the
        // later year.
        if (get(Calendar.YEAR) > other.get(Calendar.YEAR)) {
            cal1 = clone() as Calendar
            cal2 = other.clone() as Calendar
        } else {
            cal1 = other.clone() as Calendar
            cal2 = clone() as Calendar
        }
        var days = cal1.get(Calendar.DAY_OF_YEAR)
        // Example: Dec 31 2023 (day 365) to Jan 1 2024 (day 1) gives 1 + 365 - 365 = 1.
        while (cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR)) {
            cal1.add(Calendar.YEAR, -1)
            days += cal1.getActualMaximum(Calendar.DAY_OF_YEAR)
        }
        days - cal2.get(Calendar.DAY_OF_YEAR)
    }
}
