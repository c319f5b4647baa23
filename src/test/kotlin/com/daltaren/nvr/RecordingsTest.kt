package com.daltaren.nvr

import android.app.DownloadManager
import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RecordingsTest : AppTest() {
    /**
     * These yyyy-MM-dd strings are the day names that also appear in the file paths below.
     */
    private val today = LocalDate.now().toString()
    private val yesterday = LocalDate.now().minusDays(1).toString()

    @Test
    fun recordingsListDatesNewestFirstAndOpenADay() {
        h.launchSignedIn()
        h.click("Grabaciones")
        h.waitText(yesterday)
        val shown = h.screenText()
        // "Newest first" means today appears in the screen text before yesterday.
        assertTrue(shown.indexOf(today) < shown.indexOf(yesterday))
        h.click(today)
        h.waitText("patio · $today")
    }

    @Test
    fun dayShowsSegmentsMotionAndEventsAndPlaysASegmentWithTheSession() {
        h.launchSignedIn()
        h.click("Grabaciones")
        h.click(yesterday)
        h.waitText("10:50:00")
        // Marks at 10:05, 10:32 and 10:41 fall in the 10:00, 10:30 and 10:40 segments.
        assertEquals(3, rule.onAllNodesWithText("movimiento", useUnmergedTree = true).fetchSemanticsNodes().size)
        h.waitText("10:41:03 · person · persona 64%")
        h.click("10:40:00")
        waitRequest("GET /api/recordings/file/patio/$yesterday/10-40-00.mp4 | Cookie: nvr_session=")
    }

    @Test
    fun rangeDownloadEnqueuesOverlappingClipsAcrossDaysWithTheSession() {
        h.launchSignedIn()
        h.click("Grabaciones")
        h.click("Descargar por rango", substring = true)
        h.waitText("Desde (fecha)")
        // The first node showing today is the "Desde" date field. Clicking it opens the picker.
        rule.onAllNodesWithText(today, useUnmergedTree = true)[0].performClick() // "Desde" date
        h.click(yesterday)
        h.type("Desde (hora HH:MM)", "10:35")
        // A dot is accepted as the separator, as parseHm allows.
        h.type("Hasta (hora HH:MM)", "10.15")
        h.click("Buscar minutos del rango")
        // Yesterday 10:30 (ends 10:40), 10:40, 10:50; today 10:00 and 10:10 (starts before 10:15:59).
        h.waitText("5 minutos en el rango", substring = true)
        h.click("Descargar")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Descargando en segundo plano…"))
        h.waitText("0 / 5", substring = true)
        // Robolectric's DownloadManager records the requests without downloading anything.
        val dm = shadowOf(h.app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(5, dm.requestCount)
        // Request ids 0 to 4 follow enqueue order, which is oldest first.
        val reqs = (0L until 5L).map { shadowOf(dm.getRequest(it)) }
        val cookie = h.app.container.provider.cookieJar.rawHeader()!!
        assertEquals("http://127.0.0.1:${server.httpPort}/api/recordings/file/patio/$yesterday/10-30-00.mp4", reqs[0].uri.toString())
        assertTrue(reqs[0].destination.toString().endsWith("ZosiNVR/patio/$yesterday/10-30-00.mp4"))
        assertTrue(reqs.all { r -> r.requestHeaders.any { it.first == "Cookie" && it.second == cookie } })
        assertTrue(reqs[4].uri.toString().endsWith("/$today/10-10-00.mp4"))
        // Marking the first request done lets the next poll count it, so "1 / 5" shows within 1.3
        // s.
        reqs[0].status = DownloadManager.STATUS_SUCCESSFUL
        rule.mainClock.advanceTimeBy(1_300)
        h.waitText("1 / 5", substring = true)
    }

    @Test
    fun rangeDownloadShowsWhyTheDatesOfACameraDidNotLoad() {
        h.launchSignedIn()
        h.click("Grabaciones")
        h.click("Descargar por rango", substring = true)
        h.waitText("Desde (fecha)")
        // The server is stopped before another camera is picked. The connect error must then show
        // instead of the empty-list text.
        server.stop()
        h.click("patio") // the camera picker
        h.click("garaje")
        h.waitText("No se puede conectar al servidor")
        assertFalse(h.has("Esta cámara aún no tiene grabaciones."))
    }
}
