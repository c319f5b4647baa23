package com.daltaren.nvr

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveTest : AppTest() {

    private fun patchCamera(id: Int, json: String) {
        OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${server.httpPort}/api/cameras/$id")
            .header("Cookie", "nvr_session=${h.loginCookie()}")
            .patch(json.toRequestBody("application/json".toMediaType())).build()).execute().close()
    }

    @Test
    fun gridShowsEnabledCamerasRefreshesSnapshotsWithSessionAndOpensCamera() {
        patchCamera(2, """{"enabled":false}""")
        h.launchSignedIn()
        h.waitText("patio")
        assertFalse(h.has("garaje"))
        waitRequest("/api/cameras/1/snapshot?q=sub")
        assertTrue(requests("/api/cameras/1/snapshot").all { "Cookie: nvr_session=" in it })
        val before = requests("/api/cameras/1/snapshot").size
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
        assertEquals(listOf("cam_patio_sub_h264"), described())
        h.click("Hi")
        h.runClock(15_000) { described().size >= 2 }
        assertEquals("cam_patio_h264", described().last())
    }

    @Test
    fun liveCameraRetriesWithBackOffWhenTheStreamFails() {
        h.launchSignedIn()
        h.click("garaje") // no sub stream: DESCRIBE answers 404
        fun describes() = described().count { it == "cam_garaje_sub_h264" }
        h.runClock(15_000) { h.has("Sin señal · reintentando") }
        h.waitText("Sin señal · reintentando")
        rule.mainClock.advanceTimeBy(1_000)
        h.runClock(15_000) { describes() >= 2 }
        assertTrue(describes() >= 2)
    }
}
