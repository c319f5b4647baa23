/*
 * Shows a setup screen where the user types a server host, an API port and an RTSP port, prefilled
 * once from the saved config. The three fields are held as raw strings and turned into a
 * ServerConfig by config() only when a button needs them. "Probar conexión" hands that config to
 * the container with no cookie and reports the result of container.api.health(). "Continuar" saves
 * the config, reads the stored cookie, applies both to the container, and only then calls onDone.
 */
package com.daltaren.nvr.ui.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.data.ServerConfig
import com.daltaren.nvr.ui.common.GhostButton
import com.daltaren.nvr.ui.common.SectionLabel
import com.daltaren.nvr.ui.common.SoftField
import com.daltaren.nvr.util.errorText
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

@Composable
fun ServerScreen(container: AppContainer, onDone: () -> Unit) {
    // Coroutines started from the click handlers run in this scope, which is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // These defaults stay on screen unless the prefill below finds a saved config with a non-blank
    // host.
    var host by remember { mutableStateOf("10.10.0.2") }
    var apiPort by remember { mutableStateOf("8088") }
    var rtspPort by remember { mutableStateOf("8554") }
    // Null hides the result line. A message starting with "✓" is drawn in the primary color, and
    // any other message in the error color.
    var testResult by remember { mutableStateOf<String?>(null) }
    var testing by remember { mutableStateOf(false) }

    // Prefill from saved config.
    LaunchedEffect(Unit) {
        // This runs once on entry and reads only the first saved config. If the flow ends without
        // a value, or the saved host is blank, all three fields keep their defaults together.
        container.prefs.config.firstOrNull()?.let {
            if (it.host.isNotBlank()) {
                host = it.host; apiPort = it.apiPort.toString(); rtspPort = it.rtspPort.toString()
            }
        }
    }

    // A port that doesn't parse falls back: "80a" gives 8088 for the API port. The host is
    // trimmed, so "  nvr " becomes "nvr".
    fun config() = ServerConfig(host.trim(), apiPort.toIntOrNull() ?: 8088, rtspPort.toIntOrNull() ?: 8554)

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Text("Conectar al servidor", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Pon la dirección de tu NVR. Estando en la red del almacén o con la VPN conectada.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        Card(
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionLabel("Servidor")
                SoftField(host, { host = it }, "Dirección (IP o host)", Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    SoftField(apiPort, { apiPort = it }, "Puerto API", Modifier.weight(1f), keyboardType = KeyboardType.Number)
                    SoftField(rtspPort, { rtspPort = it }, "Puerto RTSP", Modifier.weight(1f), keyboardType = KeyboardType.Number)
                }
            }
        }

        testResult?.let {
            val color = if (it.startsWith("✓")) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.error
            Text(it, color = color)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            GhostButton(
                if (testing) "Probando…" else "Probar conexión",
                onClick = {
                    testing = true; testResult = null
                    scope.launch {
                        // The typed config goes to the container with a null cookie before the
                        // health request.
                        container.applyServer(config(), cookie = null)
                        testResult = try {
                            // A response that isn't successful gives "No respondió". Any thrown
                            // error gives "✕" plus its errorText. The try/catch yields the message
                            // in both cases, so testing is reset on either path.
                            val ok = container.api.health().isSuccessful
                            if (ok) "✓ Conexión OK" else "No respondió"
                        } catch (t: Throwable) { "✕ ${t.errorText()}" }
                        testing = false
                    }
                },
            )
            Spacer(Modifier.weight(1f))
            Button(
                onClick = {
                    scope.launch {
                        // The steps run in order. The config is saved first, then the stored
                        // cookie is read (null if there is none). Both are applied before onDone,
                        // so the next screen finds the container configured.
                        val cfg = config()
                        container.prefs.save(cfg)
                        val cookie = container.prefs.cookie.firstOrNull()
                        container.applyServer(cfg, cookie)
                        onDone()
                    }
                },
                enabled = host.isNotBlank(),
                shape = MaterialTheme.shapes.extraLarge,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            ) { Text("Continuar") }
        }
    }
}
