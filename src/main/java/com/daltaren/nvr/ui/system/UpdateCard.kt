/*
 * Renders a card that shows the installed version, checks for a newer release and carries it
 * through download and installation. The check button fetches a release on the IO dispatcher and
 * compares its versionCode with the installed one. A newer release swaps the check button for an
 * update button. That button enqueues a download, and the returned id keys a polling effect that
 * sets readyToInstall and calls the installer once the download succeeds. The msg state is a
 * shared status line that each new action clears or overwrites.
 */
package com.daltaren.nvr.ui.system

import android.app.DownloadManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.data.AppRelease
import com.daltaren.nvr.data.Updater
import com.daltaren.nvr.ui.common.GhostButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Comprobación de actualizaciones. Descarga el APK con DownloadManager y lanza el
 * instalador.
 */
@Composable
fun UpdateCard(container: AppContainer) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the same manager serves both the enqueue call in the button and the status
    // queries in the polling effect across recompositions.
    val manager = remember { context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager }
    // Read once per composition; a fetched release counts as newer only when its versionCode is
    // strictly greater than this value.
    val current = remember { Updater.currentCode(context) }
    val currentName = remember { Updater.currentName(context) }

    var checking by remember { mutableStateOf(false) }
    var release by remember { mutableStateOf<AppRelease?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Keys the LaunchedEffect below, so each new id cancels any earlier polling loop and starts a
    // fresh one.
    var downloadId by remember { mutableStateOf<Long?>(null) }
    var downloading by remember { mutableStateOf(false) }
    var readyToInstall by remember { mutableStateOf(false) }

    // Sigue el progreso de la descarga y, al terminar, lanza el instalador.
    LaunchedEffect(downloadId) {
        // On first composition the id is still null, so the effect returns at once without
        // polling.
        val id = downloadId ?: return@LaunchedEffect
        while (true) {
            // The pair reads as (done, failed). Any exception from the query is swallowed and
            // becomes (false, false), and so does a null cursor, so both keep the loop polling
            // rather than ending it.
            val (done, failed) = runCatching {
                val q = DownloadManager.Query().setFilterById(id)
                manager.query(q)?.use { c ->
                    if (c.moveToFirst()) {
                        val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        when (status) {
                            DownloadManager.STATUS_SUCCESSFUL -> true to false
                            DownloadManager.STATUS_FAILED -> false to true
                            else -> false to false
                        }
                    } else false to true  // the download was cancelled or removed
                } ?: (false to false)
            }.getOrDefault(false to false)
            // Success is checked before failure, and both end the loop, a missing row counting as
            // failed; any other status (pending, running, paused) keeps polling every second with
            // no time limit.
            if (done) {
                downloading = false; readyToInstall = true
                // readyToInstall is already true, so if the installer cannot open, the button
                // below reads Instalar and lets the user retry without downloading again.
                if (!Updater.install(context)) msg = "Permite \"instalar apps desconocidas\" y pulsa Instalar."
                break
            } else if (failed) {
                downloading = false; msg = "Falló la descarga."; break
            }
            delay(1000)
        }
    }

    Card(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Aplicación", fontWeight = FontWeight.SemiBold)
            Text("Instalada: v$currentName", style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)

            // Copied to a local val so the nullable delegated state can be smart-cast inside this
            // branch.
            val rel = release
            if (rel != null) {
                Text("Nueva versión disponible: v${rel.versionName}", fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary)
                if (rel.notes.isNotBlank()) {
                    Text(rel.notes, style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // While downloading, the spinner replaces the button, so a second download cannot
                // be enqueued during the first.
                if (downloading) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(8.dp))
                        Text("Descargando actualización…", style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    // Once the download has finished, a press only retries the installer;
                    // otherwise it clears msg and stores the new download id, which starts the
                    // polling effect.
                    Button(onClick = {
                        if (readyToInstall) Updater.install(context)
                        else { downloading = true; msg = null; downloadId = Updater.enqueue(context, manager, rel) }
                    }, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.extraLarge,
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) {
                        Text(if (readyToInstall) "Instalar" else "Actualizar a v${rel.versionName}")
                    }
                }
            } else {
                // Only shown while no release is known, so it disappears as soon as a newer
                // version is found.
                GhostButton(if (checking) "Comprobando…" else "Buscar actualización",
                    onClick = {
                        if (checking) return@GhostButton
                        checking = true; msg = null; release = null; readyToInstall = false
                        scope.launch {
                            val fetched = withContext(Dispatchers.IO) {
                                // Any failure during the fetch becomes null here, which the branch
                                // below reports as a failed check.
                                runCatching { Updater.fetch(container.provider.client) }.getOrNull()
                            }
                            // Runs after withContext returns, back in the composition's coroutine
                            // scope, so the state writes below happen off the IO dispatcher.
                            checking = false
                            when {
                                fetched == null -> msg = "No se pudo comprobar."
                                // For example, with installed code 12, a fetched code of 13 sets
                                // release and switches the card to the update button, while a code
                                // of 12 or lower shows the up-to-date message.
                                fetched.versionCode > current -> release = fetched
                                else -> msg = "Estás en la última versión."
                            }
                        }
                    }, modifier = Modifier.fillMaxWidth())
            }
            // Placed after both branches, so the same status line shows whether or not a release
            // is known.
            msg?.let { Text(it, style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
