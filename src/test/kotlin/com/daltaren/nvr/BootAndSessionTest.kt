package com.daltaren.nvr

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.daltaren.nvr.stub.NvrServer
import com.daltaren.nvr.util.DebugLog
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BootAndSessionTest : AppTest() {

    /** Saved server without credentials → the login screen, with the user and a wrong password typed. */
    private fun openLoginWithWrongPassword() {
        runBlocking { h.prefs.save(h.config(user = "", pass = "")) }
        h.launch()
        h.waitText("Entrar")
        h.type("Usuario", NvrServer.SEED_USER)
        h.type("Contraseña", "mala")
    }

    @Test
    fun startShowsServerScreenAndLogsLastCrash() {
        File(h.app.filesDir, "last_crash.txt").writeText("boom anterior")
        h.app.onCreate()
        assertTrue(DebugLog.dump().contains("Crash anterior:\nboom anterior"))
        h.launch()
        h.waitText("Conectar al servidor")
    }

    @Test
    fun bootPhasesFollowSavedHostResponseAndCookie() {
        // Saved host, valid session → tabs.
        h.launchSignedIn(); h.scenario!!.close()
        // Saved host, no session cookie → me() answers 401 → login.
        runBlocking { h.prefs.saveCookie(null) }
        h.launch(); h.waitText("Entrar"); h.scenario!!.close()
        // The request throws (nothing listens): a saved cookie still enters, none goes to login.
        val dead = h.config().copy(apiPort = java.net.ServerSocket(0).use { it.localPort })
        runBlocking { h.prefs.save(dead); h.prefs.saveCookie("stale") }
        h.launch(); h.waitText("En vivo"); h.scenario!!.close()
        runBlocking { h.prefs.saveCookie(null) }
        h.launch(); h.waitText("Entrar")
    }

    @Test
    fun connectTestsTheTypedServerThenContinuesToLogin() {
        h.launch()
        h.waitText("Conectar al servidor")
        h.type("Dirección (IP o host)", "127.0.0.1")
        h.type("Puerto API", java.net.ServerSocket(0).use { it.localPort }.toString())
        h.click("Probar conexión")
        h.waitText("✕ ", substring = true)
        h.type("Puerto API", server.httpPort.toString())
        h.click("Probar conexión")
        h.waitText("✓ Conexión OK")
        h.click("Continuar")
        h.waitText("Servidor: 127.0.0.1")
        val saved = runBlocking { h.prefs.config.first() }
        assertEquals("127.0.0.1" to server.httpPort, saved.host to saved.apiPort)
    }

    @Test
    fun signInReportsWrongPasswordAndKeepsCredentialsOnlyWhenAsked() {
        openLoginWithWrongPassword()
        h.click("Entrar")
        h.waitText("Usuario o contraseña incorrectos")
        h.type("Contraseña", NvrServer.SEED_PASS)
        rule.onNode(isToggleable()).performClick() // "Mantener sesión" off
        h.click("Entrar")
        h.waitText("En vivo")
        val saved = runBlocking { h.prefs.config.first() }
        assertEquals("" to "", saved.user to saved.pass)
    }

    @Test
    fun signInMessagesForThrottleAndUnreachableAndServerSwitch() {
        openLoginWithWrongPassword()
        repeat(5) { h.click("Entrar"); h.waitText("Usuario o contraseña incorrectos") }
        h.click("Entrar")
        h.waitText("Demasiados intentos. Espera un momento.")
        server.stop()
        h.click("Entrar")
        h.waitText("No se puede conectar al servidor")
        h.click("Cambiar de servidor")
        h.waitText("Conectar al servidor")
    }

    @Test
    fun expiredSessionReLogsInAndRefusedReLoginReturnsToLogin() {
        h.launchSignedIn()
        server.expireSessions()
        h.click("Cámaras")
        h.waitText("garaje")
        assertTrue(requests("POST /api/auth/login").size >= 2)
        // The stored password no longer works: the re-login is refused → login screen, no crash.
        runBlocking { h.prefs.save(h.config(pass = "cambiada")) }
        server.expireSessions()
        h.click("Vivo")
        h.waitText("Entrar")
    }
}
