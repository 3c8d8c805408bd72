/*
 * Turns a Date into English date text in GMT.
 */
package com.zenvetia.core.net.sign

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats a date as an HTTP date in GMT, e.g. "Tue, 02 Jan 2024 03:04:05 GMT".
 */
object GmtDateFormatter {
    fun format(date: Date): String {
        // A new formatter on each call means no state is shared between threads; Locale.US keeps
        // day and month names in English.
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        return format.format(date)
    }
}
