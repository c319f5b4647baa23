package com.daltaren.nvr

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
        h.runClock(15_000) { server.rtspRequests.any { it.startsWith("DESCRIBE") && "/cam_patio_sub_h264" in it } }
        h.runClock(15_000) { h.has("En vivo") }
        h.waitText("En vivo")
        h.click("Hi")
        h.runClock(15_000) { server.rtspRequests.any { it.startsWith("DESCRIBE") && "/cam_patio_h264 " in it } }
        assertTrue(server.rtspRequests.any { "/cam_patio_h264 " in it })
    }

    @Test
    fun liveCameraRetriesWithBackOffWhenTheStreamFails() {
        h.launchSignedIn()
        h.click("garaje") // no sub stream: DESCRIBE answers 404
        fun describes() = server.rtspRequests.count { it.startsWith("DESCRIBE") && "cam_garaje_sub_h264" in it }
        h.runClock(15_000) { describes() >= 1 && h.has("Sin señal · reintentando") }
        h.waitText("Sin señal · reintentando")
        rule.mainClock.advanceTimeBy(1_000)
        h.runClock(15_000) { describes() >= 2 }
        assertTrue(describes() >= 2)
    }
}
