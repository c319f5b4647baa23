package com.daltaren.nvr

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveTest : AppTest() {

    /**
     * This goes straight to the server with its own login cookie, outside the app, before the app
     * is launched.
     */
    private fun patchCamera(id: Int, json: String) {
        OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${server.httpPort}/api/cameras/$id")
            .header("Cookie", "nvr_session=${h.loginCookie()}")
            .patch(json.toRequestBody("application/json".toMediaType())).build()).execute().close()
    }

    @Test
    fun gridShowsEnabledCamerasRefreshesSnapshotsWithSessionAndOpensCamera() {
        // Camera 2 ("garaje") is disabled, so the grid must show only "patio".
        patchCamera(2, """{"enabled":false}""")
        h.launchSignedIn()
        h.waitText("patio")
        assertFalse(h.has("garaje"))
        waitRequest("/api/cameras/1/snapshot?q=sub")
        // Every snapshot request must carry the session cookie.
        assertTrue(requests("/api/cameras/1/snapshot").all { "Cookie: nvr_session=" in it })
        h.runClock(1_000) // the first frame is decoded and cached
        val before = requests("/api/cameras/1/snapshot").size
        // Five seconds of main clock must bring at least one more snapshot request.
        rule.mainClock.advanceTimeBy(5_000)
        waitRequest("/api/cameras/1/snapshot", before + 1)
        h.click("patio")
        h.waitText("Low") // the live camera screen's quality switch
    }

    @Test
    fun liveCameraPlaysTheSubStreamThenTheMainOneOverRtsp() {
        h.launchSignedIn()
        h.click("patio")
        // The player's own "En vivo" (READY), once the grid and its heading are gone.
        h.runClock(15_000) { !h.has("garaje") && h.has("En vivo") }
        assertTrue(!h.has("garaje") && h.has("En vivo"))
        // The live screen opens on the sub stream. Only "Hi" switches to the main one.
        assertEquals(listOf("cam_patio_sub_h264"), described())
        h.click("Hi")
        h.runClock(15_000) { described().size >= 2 }
        assertEquals("cam_patio_h264", described().last())
    }

    @Test
    fun liveCameraRetriesWithBackOffWhenTheStreamFails() {
        h.launchSignedIn()
        // Describes of "cam_garaje_sub_h264" are counted. The first one fails, and one second
        // later a second one must follow.
        h.click("garaje") // no sub stream: DESCRIBE answers 404
        fun describes() = described().count { it == "cam_garaje_sub_h264" }
        h.runClock(15_000) { h.has("Sin señal · reintentando") }
        h.waitText("Sin señal · reintentando")
        rule.mainClock.advanceTimeBy(1_000)
        h.runClock(15_000) { describes() >= 2 }
        assertTrue(describes() >= 2)
        // One retry loop, whatever its own restarts fail with: restarts at 1 s, 5.5 s (and 12 s).
        repeat(9) { rule.mainClock.advanceTimeBy(1_000); h.runClock(300) }
        assertTrue(describes() in 3..4)
    }

    @Test
    fun liveCameraRetriesTheCameraLookupWhileTheServerIsDown() {
        h.launchSignedIn()
        h.waitText("patio")
        // The server is down before the camera opens, so the first camera lookup fails.
        server.stop()
        h.click("patio")
        h.waitText("Sin señal · reintentando")
        server.start()
        // The retry one second after the failure finds the restarted server.
        rule.mainClock.advanceTimeBy(1_000)
        h.runClock(15_000) { h.has("En vivo") && !h.has("garaje") }
        assertEquals(listOf("cam_patio_sub_h264"), described())
    }

    @Test
    fun earlyPlayerKeepsTheStreamErrorShown() {
        // Composed on the app's main-thread dispatcher, as ExoPlayer needs: the test rule's own
        // would resume the screen's coroutine on the I/O thread of its reachability check.
        val recomposer = Recomposer(AndroidUiDispatcher.Main)
        // The recomposer runs on AndroidUiDispatcher.Main, matching the comment above.
        CoroutineScope(AndroidUiDispatcher.Main).launch { recomposer.runRecomposeAndApplyChanges() }
        ActivityScenario.launch(ComponentActivity::class.java).use { sc ->
            sc.onActivity { it.setContent(recomposer, SpikePlayerContent.root) }
            h.runClock(500)
            for ((label, value) in listOf("Host (IP del L-link en la Pi 5)" to "127.0.0.1",
                "Puerto" to "${server.rtspPort}", "Cámara (MediaMTX)" to "patio")) {
                h.type(label, value); h.runClock(200)
            }
            h.click("Ver en vivo")
            // The stand-in refuses that stream name: the error stays on screen, not "Listo".
            h.runClock(15_000) { h.has("ERROR_CODE_IO_UNSPECIFIED: Source error") }
            h.runClock(500)
            // The spike asks for the bare name, without the "_h264" suffix that the app screens
            // use.
            assertEquals(listOf("cam_patio_sub"), described())
            assertTrue(h.has("ERROR_CODE_IO_UNSPECIFIED: Source error") && !h.has("Listo"))
        }
        // The recomposer is shut down and the clock is run until ShutDown, so it does not outlive
        // the activity.
        recomposer.cancel()
        h.runClock(200) { recomposer.currentState.value == Recomposer.State.ShutDown }
    }
}
