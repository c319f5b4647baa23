package com.daltaren.nvr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.daltaren.nvr.data.ServerConfig
import com.daltaren.nvr.data.ServerPrefs
import com.daltaren.nvr.stub.NvrServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf

/** Drives the real app (MainActivity of NvrApp) against the NVR stand-in from stubs/. */
class AppHarness(val rule: ComposeTestRule) {
    val app: NvrApp get() = ApplicationProvider.getApplicationContext()
    val prefs get() = ServerPrefs(app)
    lateinit var server: NvrServer
    var scenario: ActivityScenario<MainActivity>? = null

    /** Seeded stand-in on free ports; the DataStore singleton is cleared (it outlives a test). */
    fun startServer(dataDir: File = Files.createTempDirectory("nvr").toFile()): NvrServer {
        runBlocking { prefs.clear() }
        NvrServer.seed(dataDir)
        server = NvrServer(dataDir, scanPort = 0).start()
        return server
    }

    fun stop() { scenario?.close(); if (::server.isInitialized) server.stop() }

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    fun config(user: String = NvrServer.SEED_USER, pass: String = NvrServer.SEED_PASS) =
        ServerConfig("127.0.0.1", server.httpPort, server.rtspPort, user, pass)

    /** Session cookie value from a plain login against the stand-in. */
    fun loginCookie(): String {
        val body = """{"username":"${NvrServer.SEED_USER}","password":"${NvrServer.SEED_PASS}"}"""
        val r = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${server.httpPort}/api/auth/login")
            .post(body.toRequestBody(null)).build()).execute()
        return r.use { it.headers("Set-Cookie").first().substringAfter("nvr_session=").substringBefore(';') }
    }

    /** Saved connection, credentials and session, then the app started: it opens on the tabs. */
    fun launchSignedIn() {
        runBlocking { prefs.save(config()); prefs.saveCookie(loginCookie()) }
        launch()
        waitText("En vivo")
    }

    fun waitText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
        try {
            rule.waitUntil(timeoutMs) { has(text, substring) }
        } catch (e: Throwable) {
            throw AssertionError("\"$text\" not shown; the screen shows: ${screenText()}", e)
        }
    }

    fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String, substring: Boolean = false) {
        waitText(text, substring)
        rule.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)[0]
            .apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    fun type(label: String, value: String) {
        rule.onNodeWithText(label).apply { performTextClearance(); performTextInput(value) }
        rule.waitForIdle()
    }

    /** Lets the clock run (players and timers only move when Robolectric's clock does). */
    fun runClock(ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10)
        }
        rule.waitForIdle()
    }

    /** Every text on screen, in tree order. */
    fun screenText(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
        return out
    }

    /** PNG of the window, drawn by hand (captureToImage times out under Robolectric). */
    fun screenshot(file: File) {
        rule.waitForIdle()
        scenario!!.onActivity { a ->
            val root = a.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            file.parentFile!!.mkdirs()
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

/** Base of the job tests: a fresh seeded stand-in per test, and the app launched by the test. */
@org.junit.runner.RunWith(androidx.test.ext.junit.runners.AndroidJUnit4::class)
abstract class AppTest {
    @get:org.junit.Rule val rule = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    val h by lazy { AppHarness(rule) }
    lateinit var server: NvrServer

    @org.junit.Before fun startServer() { server = h.startServer() }
    @org.junit.After fun stopAll() {
        h.stop()
        androidx.arch.core.executor.ArchTaskExecutor.getInstance().setDelegate(null)
    }

    /** The stand-in's log lines of HTTP requests whose line contains [part]. */
    fun requests(part: String) = server.httpRequests.filter { part in it }

    fun waitRequest(part: String, count: Int = 1) {
        h.runClock(15_000) { requests(part).size >= count }
        org.junit.Assert.assertTrue("no request $part", requests(part).size >= count)
    }

    /** Stream names of the RTSP DESCRIBE requests the stand-in got, in order. */
    fun described() = server.rtspRequests.filter { it.startsWith("DESCRIBE") }
        .map { it.split(' ')[1].substringAfterLast('/').substringBefore('?') }
}

