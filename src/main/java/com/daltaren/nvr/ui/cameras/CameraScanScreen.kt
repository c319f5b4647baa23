/*
 * Scans a subnet for cameras and lets the user pick one to prefill a new camera. The subnet field
 * starts from the saved server host. One button launches a single scan at a time in the screen's
 * coroutine scope, and the result or error it stores drives the banner and list below. Tapping a
 * candidate hands its IP to onPick, which the caller turns into navigation.
 */
package com.daltaren.nvr.ui.cameras

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.data.ScanResult
import com.daltaren.nvr.ui.common.EmptyState
import com.daltaren.nvr.ui.common.ErrorBanner
import com.daltaren.nvr.ui.common.GhostButton
import com.daltaren.nvr.ui.common.NeonCard
import com.daltaren.nvr.ui.common.SoftField
import com.daltaren.nvr.ui.common.StatusDot
import com.daltaren.nvr.ui.theme.Palette
import com.daltaren.nvr.util.errorText
import kotlinx.coroutines.launch

/** Busca cámaras en una subred; elegir una abre el alta con su IP. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraScanScreen(container: AppContainer, onPick: (String) -> Unit, onBack: () -> Unit) {
    // This scope is tied to the composition, so leaving the screen cancels a scan that is still
    // running.
    val scope = rememberCoroutineScope()
    // The /24 of the current server host, e.g. 192.168.1.20 → 192.168.1.0/24.
    val prefix = container.serverConfig.value.host.substringBeforeLast('.', "")
    // The default is remembered once, so it only reflects the host seen on first composition. A
    // host with no dot gives a blank prefix and an empty field instead of ".0/24".
    var subnet by remember { mutableStateOf(if (prefix.isBlank()) "" else "$prefix.0/24") }
    // Blocks a second scan while one is running, and switches the button label.
    var scanning by remember { mutableStateOf(false) }
    // Null means no scan has finished yet. An empty candidate list means a scan finished with no
    // hits.
    var result by remember { mutableStateOf<ScanResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("Escanear cámaras", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SoftField(subnet, { subnet = it }, "Subred", Modifier.fillMaxWidth(), placeholder = "192.168.1.0/24")
            GhostButton(if (scanning) "Escaneando…" else "Escanear", {
                // Taps during a scan are ignored, so only one coroutine writes result and error at
                // a time.
                if (!scanning) {
                    // Both are cleared before launching, so an old error or list never shows next
                    // to the new scan's outcome.
                    scanning = true; error = null; result = null
                    scope.launch {
                        // scanApi uses the long-timeout client, because a scan can take minutes.
                        try { result = container.provider.scanApi().scan(subnet.trim()) }
                        catch (e: Throwable) { error = e.errorText() }
                        // This line runs after either branch, so the button is re-enabled after
                        // both success and failure.
                        scanning = false
                    }
                }
            }, Modifier.fillMaxWidth())
            error?.let { ErrorBanner(it) }
            result?.let { r ->
                if (r.candidates.isEmpty()) EmptyState("No se encontraron cámaras en ${r.subnet}.")
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(r.candidates) { c ->
                        NeonCard(onClick = { onPick(c.ip) }, modifier = Modifier.fillMaxWidth()) {
                            Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Mint marks a candidate that answered and the low text colour one
                                // that did not. Both kinds can still be picked.
                                StatusDot(if (c.reachable) Palette.mint else Palette.textLow)
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(c.ip, fontWeight = FontWeight.Medium)
                                    // A null MAC is shown as fixed placeholder text.
                                    Text(c.mac ?: "MAC desconocida", style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                Text(if (c.reachable) "responde" else "no responde", style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        }
    }
}
