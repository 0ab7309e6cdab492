/*
 * Builds today's local date as a zero-padded year-month-day string for forms.
 */
package com.dornetec.mobile.data

/** Helpers partagés formulaires */
fun today(): String {
    val c = java.util.Calendar.getInstance()
    // Calendar months count from zero, so January is written as 01.
    return "%04d-%02d-%02d".format(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH))
}
