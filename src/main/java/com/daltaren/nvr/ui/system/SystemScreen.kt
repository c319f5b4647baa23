/*
 * Builds a three-tab system screen: a header with the installed version name, a tab row, and one
 * panel picked by the selected index. The status panel polls container.api.diagnostics every ten
 * seconds and draws disk usage, the go2rtc flag and the health of each camera from the latest
 * successful result. The server panel fills its text fields once from the first value of
 * container.prefs.config. From there the user can probe, save or clear the connection through the
 * same container, and read or copy the DebugLog dump. Each panel keeps its own remembered state,
 * so it is dropped when another tab replaces it in composition.
 */
package com.daltaren.nvr.ui.system

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.data.Diagnostics
import com.daltaren.nvr.data.ServerConfig
import com.daltaren.nvr.ui.common.ErrorBanner
import com.daltaren.nvr.ui.common.GhostButton
import com.daltaren.nvr.ui.common.LoadingBox
import com.daltaren.nvr.ui.common.SectionLabel
import com.daltaren.nvr.ui.common.SoftField
import com.daltaren.nvr.ui.common.StatusDot
import com.daltaren.nvr.ui.common.statusColor
import com.daltaren.nvr.util.DebugLog
import com.daltaren.nvr.util.TimeFmt
import com.daltaren.nvr.util.errorText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

@Composable
fun SystemScreen(container: AppContainer) {
    // Selected tab index: 0 shows status, 1 shows settings, and any other value falls to the
    // server panel.
    var tab by remember { mutableStateOf(0) }
    // The order of these titles must match the branches of the when below, because the tab index
    // picks both the highlighted title and the panel.
    val systemTabs = listOf("Estado", "Ajustes", "Servidor")
    val ctx = LocalContext.current
    // Read once while the screen stays in composition. Any exception from the package lookup, or a
    // null versionName, shows "?" instead.
    val versionName = remember {
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
            .getOrNull() ?: "?"
    }
    Column(Modifier.fillMaxSize()) {
        Text("Zosi NVR · v$versionName",
            Modifier.padding(start = 16.dp, top = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium)
        TabRow(selectedTabIndex = tab, containerColor = MaterialTheme.colorScheme.background) {
            systemTabs.forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
            }
        }
        when (tab) {
            0 -> StatusTab(container)
            1 -> SettingsFormTab(container)
            else -> ServerTab(container)
        }
    }
}

// ---------------------------------------------------------------- status

@Composable
private fun StatusTab(container: AppContainer) {
    // Holds the last successful diagnostics. A later failed poll does not clear it.
    var diag by remember { mutableStateOf<Diagnostics?>(null) }
    // Set only while no diagnostics have ever arrived, so the banner never replaces data that is
    // already shown.
    var error by remember { mutableStateOf<String?>(null) }

    // The Unit key starts the loop once when this tab enters composition. Leaving the tab cancels
    // the coroutine at its next suspension, which ends the otherwise endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            runCatching { container.api.diagnostics() }
                .onSuccess { diag = it; error = null }
                .onFailure { if (diag == null) error = it.errorText() }
            // The wait starts after the call returns, so one cycle takes the call time plus ten
            // seconds.
            delay(10_000)
        }
    }

    when {
        // The error banner appears only before the first success. Once data exists, the other
        // branches take over.
        error != null && diag == null -> Box(Modifier.padding(12.dp)) { ErrorBanner(error!!) }
        diag == null -> LoadingBox()
        else -> {
            // Copied into a local value because the delegated var cannot be smart-cast. Each
            // access would otherwise need !!.
            val d = diag!!
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {

                // disk card
                Card(shape = MaterialTheme.shapes.large,
                     colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Disco", fontWeight = FontWeight.SemiBold)
                        // free_pct is a percentage. For example, 25.0 becomes 0.25 and the bar
                        // fills to 0.75 (the used share). The clamp keeps values such as 104 or -3
                        // inside the bar's 0..1 range.
                        val freeFraction = (d.disk.free_pct / 100.0).toFloat().coerceIn(0f, 1f)
                        // The bar turns to the error color when free space falls strictly below
                        // the warning threshold. For example, 8% free against a threshold of 10 is
                        // red, but exactly 10 is not.
                        LinearProgressIndicator(
                            progress = { 1f - freeFraction },
                            modifier = Modifier.fillMaxWidth().height(10.dp).clip(CircleShape),
                            color = if (d.disk.free_pct < d.disk.warn_threshold_pct)
                                MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                            trackColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                        )
                        // "%.0f" rounds to a whole number, so 24.6 shows as 25. The formatting
                        // uses the device's default locale.
                        Text("${TimeFmt.bytes(d.disk.free_bytes)} libres de " +
                             "${TimeFmt.bytes(d.disk.total_bytes)} (${"%.0f".format(d.disk.free_pct)}%)",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The dot color and the word that follows both come from the same
                            // alive flag, so they always agree.
                            StatusDot(if (d.go2rtc.alive) MaterialTheme.colorScheme.primary
                                      else MaterialTheme.colorScheme.error)
                            Spacer(Modifier.width(6.dp))
                            Text("go2rtc " + if (d.go2rtc.alive) "activo" else "caído",
                                style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }

                // camera health
                Text("Cámaras", Modifier.padding(top = 4.dp), fontWeight = FontWeight.SemiBold)
                // One card per camera, in list order. An empty list leaves only the heading.
                d.cameras.forEach { c ->
                    Card(shape = MaterialTheme.shapes.medium,
                         colors = CardDefaults.cardColors(
                             containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
                        Row(Modifier.fillMaxWidth().padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            StatusDot(statusColor(c.status))
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(c.name, fontWeight = FontWeight.Medium)
                                // An error message takes priority over the segment age. maxLines =
                                // 1 cuts long messages to one line.
                                Text(c.last_error_message
                                        ?: "último segmento ${TimeFmt.ago(c.seconds_since_last_segment)}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1)
                            }
                            // The raw status string is shown and colored the same way as the dot.
                            Text(c.status, style = MaterialTheme.typography.labelSmall,
                                 color = statusColor(c.status))
                        }
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------- server

@Composable
private fun ServerTab(container: AppContainer) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Starting values shown until the stored config loads. Host starts empty, and the ports start
    // at the same defaults that saving falls back to.
    var host by remember { mutableStateOf("") }
    var apiPort by remember { mutableStateOf("8088") }
    var rtspPort by remember { mutableStateOf("8554") }
    var probeMsg by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // Only the first emitted config is taken, so later changes to the stored config do not
        // refresh these fields. If the flow completes without a value, the defaults stay.
        container.prefs.config.firstOrNull()?.let {
            host = it.host; apiPort = it.apiPort.toString(); rtspPort = it.rtspPort.toString()
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {

        UpdateCard(container)

        SectionLabel("Servidor")
        SoftField(host, { host = it }, "Dirección (IP o host)", Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            SoftField(apiPort, { apiPort = it }, "Puerto API", Modifier.weight(1f),
                keyboardType = KeyboardType.Number)
            SoftField(rtspPort, { rtspPort = it }, "Puerto RTSP", Modifier.weight(1f),
                keyboardType = KeyboardType.Number)
        }
        // The color depends only on the leading check mark. Success messages from both probe and
        // save must therefore start with "✓" to show in the primary color.
        probeMsg?.let {
            Text(it, color = if (it.startsWith("✓")) MaterialTheme.colorScheme.primary
                             else MaterialTheme.colorScheme.error)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            GhostButton("Probar", {
                scope.launch {
                    // toInt throws on a blank or non-numeric port. runCatching turns that
                    // exception, like any failure of apiProbe, into a "✗" message. The RTSP port
                    // plays no part in the probe.
                    probeMsg = runCatching {
                        container.apiProbe(host.trim(), apiPort.toInt())
                    }.fold(
                        onSuccess = { "✓ Conectado · $it" },
                        onFailure = { "✗ " + it.errorText() },
                    )
                }
            })
            Button(
                onClick = {
                    scope.launch {
                        // Unlike the probe, saving never fails on bad input. A blank or
                        // non-numeric port falls back to 8088 or 8554, and those values are what
                        // get stored. The stored user and password are kept.
                        container.prefs.save((container.prefs.config.firstOrNull() ?: ServerConfig()).copy(
                            host = host.trim(),
                            apiPort = apiPort.toIntOrNull() ?: 8088,
                            rtspPort = rtspPort.toIntOrNull() ?: 8554,
                        ))
                        // Set only after save returns, so the confirmation never appears before
                        // the write has finished.
                        probeMsg = "✓ Guardado · reconexión automática…"
                    }
                },
                shape = MaterialTheme.shapes.extraLarge,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            ) { Text("Guardar conexión") }
        }

        // Clearing the stored connection leaves the text fields and probeMsg as they are. The form
        // still shows the old values until the tab is re-entered.
        Button(
            onClick = { scope.launch { container.prefs.clear() } },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.extraLarge,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ),
        ) { Text("Desconectar y borrar conexión") }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Diagnóstico", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            // Copies a fresh dump at click time. The card below shows a snapshot taken when the
            // tab opened, so the copied text can contain newer entries.
            GhostButton("Copiar", { clipboard.setText(AnnotatedString(DebugLog.dump())) })
        }
        Card(shape = MaterialTheme.shapes.medium,
             colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
            SelectionContainer {
                // remember has no key, so the dump is read once per entry into this tab and does
                // not update while the tab stays open.
                Text(remember { DebugLog.dump() },
                    Modifier.padding(12.dp).horizontalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Leaves space under the last card so it is not flush with the bottom when scrolled to the
        // end.
        Spacer(Modifier.height(20.dp))
    }
}
