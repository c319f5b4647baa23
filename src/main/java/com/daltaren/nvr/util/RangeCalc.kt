package com.daltaren.nvr.util

import java.util.Calendar
import java.util.TimeZone

/** Cálculos de rangos de fecha y hora. Todo en hora local. */
object RangeCalc {
    // Extrae HH-MM o HH-MM-SS del nombre de archivo.
    private val fileTime = Regex("""(\d{2})-(\d{2})(?:-(\d{2}))?""")
    /**
     * Calendar is pinned to UTC so no DST shift or gap alters the wall-clock fields set below.
     */
    private val utc = TimeZone.getTimeZone("UTC") // tratamos todo como calendario local-consistente

    /** Milisegundos del instante local (fecha "YYYY-MM-DD" + hora). */
    fun localMs(date: String, hour: Int, min: Int, sec: Int): Long? {
        val p = date.split("-")
        val y = p.getOrNull(0)?.toIntOrNull() ?: return null
        val m = p.getOrNull(1)?.toIntOrNull() ?: return null
        val d = p.getOrNull(2)?.toIntOrNull() ?: return null
        val cal = Calendar.getInstance(utc)
        cal.clear()
        // Calendar months are zero-based, hence m - 1; out-of-range values roll over leniently.
        cal.set(y, m - 1, d, hour, min, sec)
        return cal.timeInMillis
    }

    /** Inicio local (ms) de un segmento a partir de la fecha y el nombre del archivo. */
    fun segmentStartMs(date: String, file: String): Long? {
        // Takes the first match anywhere in the name, so other two-digit-dash runs earlier in it
        // can match first.
        val m = fileTime.find(file) ?: return null
        val h = m.groupValues[1].toIntOrNull() ?: return null
        val mi = m.groupValues[2].toIntOrNull() ?: return null
        // Seconds are optional; "08-30" gives 08:30:00.
        val s = m.groupValues.getOrNull(3)?.toIntOrNull() ?: 0
        return localMs(date, h, mi, s)
    }

    /** Parsea "HH:MM", "H:M", "HH.MM", "HHhMM" a (hora, min). null si formato inválido. */
    fun parseHm(text: String): Pair<Int, Int>? {
        // "8h5" becomes "8:5" giving (8, 5); a bare "14" gives (14, 0).
        val t = text.trim().replace('.', ':').replace('h', ':').replace('H', ':')
        if (t.isEmpty()) return null
        val parts = t.split(":")
        val h = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return null
        val mi = parts.getOrNull(1)?.trim()?.ifBlank { "0" }?.toIntOrNull() ?: 0
        if (h !in 0..23 || mi !in 0..59) return null
        return h to mi
    }

    /** true si el segmento [start, start+duración] intersecta [from, to] en ms locales. */
    fun overlaps(segStartMs: Long, durationSec: Int?, fromMs: Long, toMs: Long): Boolean {
        // Null, zero or negative durations fall back to 600 s, so segment end = start + 600000 ms.
        val dur = (durationSec ?: 0).takeIf { it > 0 } ?: 10 * 60 // por defecto 10 min
        val end = segStartMs + dur * 1000L
        // Inclusive at both ends: a segment ending exactly at fromMs still counts.
        return segStartMs <= toMs && end >= fromMs
    }

    /** Días calendario (YYYY-MM-DD) de [fromDate..toDate] intersectados con los disponibles. */
    fun datesInRange(all: List<String>, fromDate: String, toDate: String): List<String> {
        // Plain string comparison works because zero-padded YYYY-MM-DD sorts chronologically;
        // swapped bounds are tolerated.
        val a = minOf(fromDate, toDate); val b = maxOf(fromDate, toDate)
        return all.filter { it >= a && it <= b }.sorted()
    }
}
