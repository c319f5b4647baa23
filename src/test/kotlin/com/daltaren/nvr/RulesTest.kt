package com.daltaren.nvr

import com.daltaren.nvr.util.RangeCalc
import com.daltaren.nvr.util.TimeFmt
import com.daltaren.nvr.util.errorText
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** The plain rules the jobs rest on: time ranges, formatting and error messages. */
class RulesTest {

    @Test
    fun parseHmAcceptsItsFormsAndRejectsOutOfRange() {
        // "h" works as a separator too, and single-digit minutes are allowed.
        assertEquals(8 to 5, RangeCalc.parseHm("8h5"))
        assertEquals(14 to 0, RangeCalc.parseHm(" 14 "))
        assertEquals(9 to 30, RangeCalc.parseHm("09.30"))
        // A missing minute part means 0.
        assertEquals(23 to 0, RangeCalc.parseHm("23:"))
        // The input is used as the message, so a failure names the bad case.
        for (bad in listOf("", "24:00", "7:60", "ab", "-1:00")) assertNull(bad, RangeCalc.parseHm(bad))
    }

    @Test
    fun segmentStartOverlapAndDaysOfARange() {
        val day = RangeCalc.localMs("2026-03-01", 0, 0, 0)!!
        // A name without seconds ("08-30") starts on the minute, here 30 600 s after midnight.
        assertEquals(day + (8 * 3600 + 30 * 60) * 1000L, RangeCalc.segmentStartMs("2026-03-01", "08-30.mp4"))
        assertEquals(day + (8 * 3600 + 30 * 60 + 15) * 1000L, RangeCalc.segmentStartMs("2026-03-01", "08-30-15.mp4"))
        assertNull(RangeCalc.segmentStartMs("2026-03-01", "clip.mp4"))
        // Only dash-separated dates parse.
        assertNull(RangeCalc.segmentStartMs("2026/03/01", "08-30.mp4"))
        // No (or a non-positive) duration counts as ten minutes; both ends are inclusive.
        assertTrue(RangeCalc.overlaps(0, null, 600_000, 700_000))
        assertFalse(RangeCalc.overlaps(0, 0, 600_001, 700_000))
        assertTrue(RangeCalc.overlaps(0, 60, -5_000, 0))
        // A 60 s segment ends at 60 000 ms, which is before a range starting at 60 001 ms.
        assertFalse(RangeCalc.overlaps(0, 60, 60_001, 90_000))
        val all = listOf("2026-03-03", "2026-02-28", "2026-03-01", "2026-03-05")
        // The bounds are given reversed and still select 03-01 to 03-04 inclusive, returned
        // ascending.
        assertEquals(listOf("2026-03-01", "2026-03-03"), RangeCalc.datesInRange(all, "2026-03-04", "2026-03-01"))
    }

    @Test
    fun parseUtcAgoAndBytes() {
        // The fraction is dropped: both forms give the same whole second.
        assertEquals(Date(1704103200000), TimeFmt.parseUtc("2024-01-01T10:00:00.123Z"))
        assertEquals(Date(1704103200000), TimeFmt.parseUtc("2024-01-01T10:00:00Z"))
        assertNull(TimeFmt.parseUtc("ayer"))
        assertNull(TimeFmt.parseUtc(" "))
        // Values are truncated, not rounded: 59.9 s stays "59s" and 86 399 s is "23 h".
        assertEquals(listOf("hace 59s", "hace 1 min", "hace 59 min", "hace 1 h", "hace 23 h", "hace 1 d", "—"),
            listOf(59.9, 60.0, 3599.9, 3600.0, 86399.0, 86400.0, null).map(TimeFmt::ago))
        // TB is the largest unit, so 2^51 bytes shows as "2048.0 TB".
        assertEquals(listOf("1023 B", "1.5 KB", "1.0 MB", "2048.0 TB", "—"),
            listOf(1023L, 1536L, 1L shl 20, 2048L * (1L shl 40), null).map(TimeFmt::bytes))
    }

    @Test
    fun errorTextNamesEachFailure() {
        val http = HttpException(Response.error<Unit>(404, "".toResponseBody()))
        assertEquals("HTTP 404", errorText(http))
        assertEquals("Tiempo de espera agotado", SocketTimeoutException().errorText())
        assertEquals("No se puede conectar al servidor", errorText(ConnectException("refused")))
        assertEquals("No se puede conectar al servidor", errorText(UnknownHostException("nvr")))
        assertEquals("otra cosa", errorText(IllegalStateException("otra cosa")))
        // With no message, the class's simple name is shown.
        assertEquals("IllegalStateException", errorText(IllegalStateException()))
    }
}
