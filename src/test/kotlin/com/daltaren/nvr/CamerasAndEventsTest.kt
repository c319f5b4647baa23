package com.daltaren.nvr

import android.os.Handler
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CamerasAndEventsTest : AppTest() {
    private val today = LocalDate.now().toString()

    /** The stand-in's stored cameras (unmasked), by name. */
    private fun stored() = (Json.parseToJsonElement(File(server.dataDir, "cameras.json").readText()) as JsonArray)
        .associate { it.jsonObject["name"]!!.jsonPrimitive.content to it.jsonObject }

    private fun clickDescription(desc: String, index: Int) {
        rule.onAllNodesWithContentDescription(desc)[index].performClick(); rule.waitForIdle()
    }

    @Test
    fun eventsShowNewestFirstAndPlayClipAndFullRecordingWithTheSession() {
        h.launchSignedIn()
        h.click("Eventos")
        h.waitText("patio · $today 10:05:12")
        val shown = h.screenText()
        assertTrue(shown.indexOf("patio · $today 11:20:05") < shown.indexOf("patio · $today 10:05:12"))
        waitRequest("/api/events/media/patio/$today/10-05-12.png | Cookie: nvr_session=")
        h.click("person · persona 87%")
        waitRequest("GET /api/events/media/patio/$today/10-05-12.mp4 | Cookie: nvr_session=")
        h.click("Grabación completa · 10 min")
        waitRequest("GET /api/recordings/file/patio/$today/10-00-00.mp4 | Cookie: nvr_session=")
    }

    @Test
    fun camerasListWithHealthAndDeleteAfterConfirmation() {
        h.launchSignedIn()
        h.click("Cámaras")
        h.waitText("rtsp://viewer:***@127.0.0.1:554/stream1")
        assertTrue(requests("GET /api/system/diagnostics").isNotEmpty())
        clickDescription("Eliminar", 1)
        h.click("Cancelar")
        assertTrue("garaje" in stored())
        clickDescription("Eliminar", 1)
        h.waitText("¿Eliminar cámara?")
        h.click("Eliminar")
        rule.waitUntil(10_000) { !h.has("garaje") && h.has("patio") }
        assertFalse("garaje" in stored())
    }

    @Test
    fun addLowerCasesTheNameAndEditKeepsMaskedUrls() {
        // The test rule resumes coroutines on OkHttp's threads (the app's UI dispatcher would not),
        // so the save's return to the list passes the lifecycle's main-thread check only this way.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
            override fun isMainThread() = true
        })
        h.launchSignedIn()
        h.click("Cámaras")
        h.click("Agregar")
        h.type("Nombre (a-z, 0-9, _ , -)", "Entrada")
        h.type("URL RTSP principal", "rtsp://u:clave@127.0.0.1:554/x")
        h.click("Guardar")
        h.waitText("entrada")
        assertEquals("rtsp://u:clave@127.0.0.1:554/x", stored()["entrada"]!!["rtsp_url"]!!.jsonPrimitive.content)
        // Edit patio: both URLs come back masked, so they load empty and the PATCH leaves them out.
        clickDescription("Editar", 0)
        h.waitText("URL RTSP (vacío = no cambiar)")
        h.type("Retención (días)", "9")
        h.click("Guardar")
        h.waitText("entrada")
        val patio = stored()["patio"]!!
        assertEquals("9", patio["retention_days"]!!.jsonPrimitive.content)
        assertTrue(patio["rtsp_url"]!!.jsonPrimitive.content.contains("Patio-Secret1"))
        assertTrue(patio["sub_rtsp_url"]!!.jsonPrimitive.content.contains("Patio-Secret1"))
        // garaje has no sub stream: live quality "sub" is refused with the hint.
        clickDescription("Editar", 1)
        h.waitText("URL sub-stream (opcional)")
        h.click("sub")
        h.click("Guardar")
        h.waitText("Error 422: revisa los datos (¿sub sin URL?)")
    }

    @Test
    fun scanListsLoopbackCandidatesAndPrefillsTheNewCamera() {
        h.launchSignedIn()
        h.click("Cámaras")
        h.click("Escanear")
        h.waitText("127.0.0.0/24")
        h.click("Escanear")
        h.waitText("127.0.0.1", timeoutMs = 30_000)
        assertTrue(requests("GET /api/cameras/scan?subnet=127.0.0.0").isNotEmpty())
        h.click("127.0.0.1")
        h.waitText("Nueva cámara")
        h.waitText("rtsp://127.0.0.1:554/video1")
    }
}
