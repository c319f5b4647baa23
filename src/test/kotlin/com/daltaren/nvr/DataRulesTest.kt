package com.daltaren.nvr

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.daltaren.nvr.data.AuthInterceptor
import com.daltaren.nvr.data.PersistentCookieJar
import com.daltaren.nvr.data.ServerConfig
import com.daltaren.nvr.data.ServerPrefs
import com.daltaren.nvr.data.SessionBus
import com.daltaren.nvr.data.dataStore
import com.daltaren.nvr.stub.NvrServer
import com.daltaren.nvr.util.CrashLog
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under the data layer: stored settings, the camera PATCH, session recovery, crash log. */
@RunWith(AndroidJUnit4::class)
class DataRulesTest {
    private val app: NvrApp = ApplicationProvider.getApplicationContext()
    /**
     * Cleared as each test instance is built, so every test starts from the default settings.
     * runBlocking is used because clear() suspends.
     */
    private val prefs = ServerPrefs(app).also { runBlocking { it.clear() } }

    @Test
    fun serverPrefsForgetCredentialsFallBackOnBadPortsAndDropBlankCookies() {
        runBlocking {
            // The host has spaces on both sides to show it is stored trimmed. remember = false
            // must leave both user and password empty.
            prefs.save(ServerConfig(" nvr.local ", 9000, 9554, "ana", "secreta", remember = false))
            val c = prefs.config.first()
            assertEquals(listOf("nvr.local", "", ""), listOf(c.host, c.user, c.pass))
            // This writes straight into the shared dataStore under the key "apiPort", skipping
            // save(). That lets the test show a non-numeric port reading back as 8088.
            app.dataStore.edit { it[stringPreferencesKey("apiPort")] = "abc" }
            assertEquals(8088, prefs.config.first().apiPort)
            // The blank cookie comes second, so it replaces "tok". The stored cookie then reads as
            // null, not as blank.
            prefs.saveCookie("tok"); prefs.saveCookie("  ")
            assertNull(prefs.cookie.first())
            prefs.clear()
            // After clear() the config must equal a freshly built ServerConfig().
            assertEquals(ServerConfig(), prefs.config.first())
        }
    }

    @Test
    fun cameraPatchKeepsMaskedUrlsAndClearsTheRest() {
        // The first declared method named buildPatch is taken and invoked as static. The arguments
        // below are positional, so changing buildPatch's parameters breaks this test at run time,
        // not at compile time.
        val build = Class.forName("com.daltaren.nvr.ui.cameras.CameraEditScreenKt").declaredMethods
            .first { it.name == "buildPatch" }.apply { isAccessible = true }
        fun patch(rtsp: String, sub: String, subMasked: Boolean, from: String = "", retention: String = "7") =
            build.invoke(null, rtsp, sub, subMasked, " ", true, true, false, false, "main", "sub", retention,
                true, from, "9") as JsonObject
        // Masked or empty main URL and a masked sub left empty: neither URL is sent.
        val kept = patch("", "", subMasked = true)
        assertFalse("rtsp_url" in kept || "sub_rtsp_url" in kept)
        // The MAC address passed in is " ", and a blank value is sent as JsonNull.
        assertEquals(JsonNull, kept["mac_address"])
        assertEquals(JsonPrimitive(7), kept["retention_days"])
        // A main URL holding "***" counts as masked, so it is not sent either.
        assertFalse("rtsp_url" in patch("rtsp://u:***@h/x", "", subMasked = true))
        // A sub that was not masked and is now empty is cleared; bad numbers fall back.
        val cleared = patch(" rtsp://h/1 ", "", subMasked = false, from = "7a", retention = "abc")
        assertEquals(JsonPrimitive("rtsp://h/1"), cleared["rtsp_url"])
        assertEquals(JsonNull, cleared["sub_rtsp_url"])
        // An hour of "7a" does not parse, so the field is sent as JsonNull.
        assertEquals(JsonNull, cleared["telegram_hour_from"])
        // A retention of "abc" falls back to 5 days.
        assertEquals(JsonPrimitive(5), cleared["retention_days"])
        assertEquals(JsonPrimitive("rtsp://h/2"), patch("", "rtsp://h/2", subMasked = true)["sub_rtsp_url"])
    }

    @Test
    fun authInterceptorGivesUpWithoutCredentialsOnRefusalForLoginOrMeAndForOtherServers() {
        val server = NvrServer(Files.createTempDirectory("nvr").toFile().also(NvrServer::seed)).start()
        try {
            val client = OkHttpClient.Builder().cookieJar(PersistentCookieJar(prefs))
                .addInterceptor(AuthInterceptor(prefs, Json)).build()
            fun get(path: String) = client.newCall(Request.Builder()
                .url("http://127.0.0.1:${server.httpPort}$path").build()).execute()
                .use { it.code to it.body!!.string() }
            fun logins() = server.httpRequests.count { "/api/auth/login" in it }
            /** Runs [call] and tells whether SessionBus announced an expired session meanwhile. */
            fun <T> expiring(call: () -> T): Pair<T, Boolean> = runBlocking {
                // This starts listening before call() runs. It gives false if nothing arrives
                // within 5 s.
                val seen = async(Dispatchers.IO) { withTimeoutOrNull(5_000) { SessionBus.expired.first() } != null }
                // This spins until the collector is subscribed, so an expiry emitted during call()
                // is not raced.
                while (SessionBus.expired.subscriptionCount.value == 0) Thread.sleep(5)
                call() to seen.await()
            }
            val cfg = ServerConfig("127.0.0.1", server.httpPort, server.rtspPort, NvrServer.SEED_USER, "mala")
            // No stored credentials: the 401 comes back, the session is expired, no login is tried.
            runBlocking { prefs.save(cfg.copy(user = "", pass = "")) }
            // The body is still the server's 401 text after the interceptor has seen it.
            assertEquals((401 to """{"detail":"Not authenticated"}""") to true, expiring { get("/api/cameras") })
            assertEquals(0, logins())
            // A refused re-login: one try, then the original 401, still readable.
            runBlocking { prefs.save(cfg) }
            assertEquals((401 to """{"detail":"Not authenticated"}""") to true, expiring { get("/api/cameras") })
            // The stored password "mala" is refused, which leaves exactly one login attempt.
            assertEquals(1, logins())
            // A 401 from another server never gets the stored credentials.
            val other = NvrServer(Files.createTempDirectory("nvr").toFile().also(NvrServer::seed)).start()
            try {
                // This response is a 401 from a port that is not the configured one.
                client.newCall(Request.Builder().url("http://127.0.0.1:${other.httpPort}/api/cameras").build()).execute().close()
                assertEquals(0, other.httpRequests.count { "/api/auth/login" in it })
            } finally { other.stop() }
            // login and me are never retried, even with credentials stored.
            assertEquals(401, get("/api/auth/me").first)
            assertEquals(1, logins())
        } finally { server.stop() }
    }

    @Test
    fun crashLogWritesTheCrashChainsTheOldHandlerAndIsConsumedOnce() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var chained: Throwable? = null
        // The recorder is set before install(), so install() has something to chain to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> chained = e }
        try {
            // This drops any log left over from an earlier run, so the read below sees only this
            // crash.
            CrashLog.consume(app)
            CrashLog.install(app)
            val boom = IllegalStateException("kaput")
            // The installed handler is called directly. No thread really dies.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertTrue(chained === boom)
            val text = CrashLog.consume(app)!!
            assertTrue(text.contains("hilo=${Thread.currentThread().name}") && text.contains("kaput"))
            // The log is gone once it has been read.
            assertNull(CrashLog.consume(app))
        } finally { Thread.setDefaultUncaughtExceptionHandler(original) }
    }
}
