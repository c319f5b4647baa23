/*
 * Formats server timestamps and sizes for display. parseUtc reads an ISO-like string as UTC, and
 * the three display helpers format that instant in the device's default time zone, showing "—" for
 * null, blank or unparsable input; ago and bytes render seconds and byte counts in coarse units.
 */
package com.daltaren.nvr.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeFmt {
    private val isoUtc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private val hm = SimpleDateFormat("HH:mm", Locale.US)
    private val hms = SimpleDateFormat("HH:mm:ss", Locale.US)
    private val dayHm = SimpleDateFormat("d MMM · HH:mm", Locale("es"))

    /** Parsea "yyyy-MM-ddTHH:mm:ss", ignorando fracción de segundos y sufijo Z, como UTC. */
    fun parseUtc(s: String?): Date? {
        if (s.isNullOrBlank()) return null
        // Cutting at the first '.' drops fractional seconds and anything after them, including a
        // trailing Z; removeSuffix then handles a Z with no fraction.
        val clean = s.substringBefore('.').removeSuffix("Z")
        return runCatching { isoUtc.parse(clean) }.getOrNull()
    }

    fun timeLocal(s: String?): String = parseUtc(s)?.let(hm::format) ?: "—"
    fun timeSecLocal(s: String?): String = parseUtc(s)?.let(hms::format) ?: "—"
    fun dayTimeLocal(s: String?): String = parseUtc(s)?.let(dayHm::format) ?: "—"

    fun ago(seconds: Double?): String {
        if (seconds == null) return "—"
        val s = seconds.toLong()
        return when {
            s < 60 -> "hace ${s}s"
            s < 3600 -> "hace ${s / 60} min"
            s < 86400 -> "hace ${s / 3600} h"
            else -> "hace ${s / 86400} d"
        }
    }

    fun bytes(n: Long?): String {
        if (n == null) return "—"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var v = n.toDouble(); var i = 0
        // Divides by 1024 until the value is below 1024 or the unit is TB; for example, 1536 gives
        // "1.5 KB", while 512 stays "512 B".
        while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
        return if (i == 0) "$n B" else "%.1f %s".format(Locale.US, v, units[i])
    }
}
