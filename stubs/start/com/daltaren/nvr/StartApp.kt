// The app's start on this machine (README): Android itself is not here, so MainActivity of NvrApp
// runs inside Robolectric, against the NVR stand-in in stubs/server. It prints each screen's text
// and saves a screenshot of it under target/start/. Run with `mvn -Pstart test`.
package com.daltaren.nvr

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.daltaren.nvr.stub.NvrServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val h = AppHarness(rule)
        val server = h.startServer(File("target/start/nvr-data"))
        println("NVR stand-in: host 127.0.0.1, API port ${server.httpPort}, RTSP port ${server.rtspPort}, " +
            "user ${NvrServer.SEED_USER}, password ${NvrServer.SEED_PASS}")
        var n = 0
        fun show(name: String) {
            val png = File("target/start/%02d-%s.png".format(++n, name))
            h.screenshot(png)
            println("== $name (${png.path})\n" + h.screenText().joinToString(" | "))
        }
        h.launch()
        h.waitText("Conectar al servidor")
        show("server")
        // As a user would: the printed host and ports, then the printed user and password.
        h.type("Dirección (IP o host)", "127.0.0.1")
        h.type("Puerto API", server.httpPort.toString())
        h.type("Puerto RTSP", server.rtspPort.toString())
        h.click("Continuar")
        h.waitText("Usuario")
        h.type("Usuario", NvrServer.SEED_USER)
        h.type("Contraseña", NvrServer.SEED_PASS)
        show("login")
        h.click("Entrar")
        h.waitText("patio")
        h.runClock(10_000) { server.httpRequests.count { "/snapshot" in it } >= 2 }
        h.runClock(3_000) // the first frames drawn and decoded
        show("live")
        for ((tab, shown) in listOf("Grabaciones" to "Descargar por rango", "Eventos" to "persona",
                "Cámaras" to "garaje", "Sistema" to "Disco")) {
            h.click(tab)
            h.waitText(shown, substring = true)
            show(tab.lowercase())
        }
        h.stop()
    }
}
