/*
 * Shows the camera list from the API with a status dot per card, and lets the user open the
 * editor, add a camera, start a scan, or delete a camera after confirming. One LaunchedEffect
 * keyed on a reload counter fetches cameras and then diagnostics. The error banner's retry and
 * every confirmed delete bump that counter to refetch. The cams state is null while loading, so
 * the screen can tell loading apart from an empty list. The toDelete state both opens the
 * confirmation dialog and holds the camera it acts on.
 */
package com.daltaren.nvr.ui.cameras

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.daltaren.nvr.data.Camera
import com.daltaren.nvr.ui.common.EmptyState
import com.daltaren.nvr.ui.common.ErrorBanner
import com.daltaren.nvr.ui.common.GhostButton
import com.daltaren.nvr.ui.common.LoadingBox
import com.daltaren.nvr.ui.common.StatusDot
import com.daltaren.nvr.ui.common.statusColor
import com.daltaren.nvr.util.errorText
import kotlinx.coroutines.launch

@Composable
fun CamerasScreen(container: AppContainer, onEdit: (Int) -> Unit, onNew: () -> Unit, onScan: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means the list is loading or the load failed. An empty list instead shows the
    // empty-state message.
    var cams by remember { mutableStateOf<List<Camera>?>(null) }
    // Camera id to diagnostic status; an empty map makes every card fall back to its enabled flag.
    var status by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Used only as the LaunchedEffect key. Any increment restarts the whole load.
    var reload by remember { mutableStateOf(0) }
    // A non-null value shows the confirmation dialog for that camera. Setting it back to null
    // closes the dialog.
    var toDelete by remember { mutableStateOf<Camera?>(null) }
    val cs = MaterialTheme.colorScheme

    // Runs on first composition and again on each reload change. Clearing error and cams first
    // makes the screen show the loading box instead of stale cards or an old error.
    LaunchedEffect(reload) {
        error = null; cams = null
        try {
            cams = container.api.cameras()
            // A diagnostics failure is swallowed and resets status to an empty map, so the list
            // still shows. If diagnostics repeat an id, associate keeps the last entry.
            status = runCatching { container.api.diagnostics().cameras.associate { it.id to it.status } }.getOrDefault(emptyMap())
        } catch (t: Throwable) { error = errorText(t) }
    }

    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Agregar") }, icon = { Icon(Icons.Filled.Add, null) },
                onClick = onNew, containerColor = cs.primary, contentColor = cs.onPrimary,
            )
        },
        containerColor = cs.background,
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Cámaras", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                GhostButton("Escanear", onScan)
            }
            Spacer(Modifier.height(8.dp))
            // The local copy lets the branches below smart-cast to non-null, which a delegated var
            // cannot do.
            val list = cams
            when {
                // The error check comes first, so a failed load shows the banner rather than the
                // loading box. Retry increments reload.
                error != null -> ErrorBanner(error!!) { reload++ }
                list == null -> LoadingBox()
                list.isEmpty() -> EmptyState("No hay cámaras. Toca «Agregar» o «Escanear».")
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(list) { c ->
                        Card(shape = MaterialTheme.shapes.medium, colors = CardDefaults.cardColors(containerColor = cs.surfaceContainer)) {
                            Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                // A diagnostics status always wins when one exists. For example,
                                // an enabled camera missing from diagnostics shows "ok", and a
                                // disabled one shows "disabled".
                                val st = status[c.id] ?: if (c.enabled) "ok" else "disabled"
                                StatusDot(statusColor(st)); Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(c.name, fontWeight = FontWeight.Medium)
                                    // A null URL shows as blank text. A single line keeps long
                                    // URLs from growing the card.
                                    Text(c.rtsp_url ?: "", color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                                }
                                IconButton(onClick = { onEdit(c.id) }) { Icon(Icons.Filled.Tune, "Editar", tint = cs.onSurfaceVariant) }
                                IconButton(onClick = { toDelete = c }) { Icon(Icons.Filled.Delete, "Eliminar", tint = cs.onSurfaceVariant) }
                            }
                        }
                    }
                }
            }
        }
    }

    toDelete?.let { c ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            containerColor = cs.surfaceContainerHigh,
            title = { Text("¿Eliminar cámara?") },
            text = { Text("Vas a eliminar «${c.name}». Las grabaciones en disco se conservan hasta que venza la retención.") },
            confirmButton = { TextButton(onClick = { scope.launch { runCatching { container.api.deleteCamera(c.id) }; toDelete = null; reload++ } }) { Text("Eliminar", color = cs.error) } },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Cancelar") } },
        )
    }
}
