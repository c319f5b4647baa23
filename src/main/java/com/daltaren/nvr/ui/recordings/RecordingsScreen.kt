/*
 * Shows the recordings browser: it loads the camera list, lets the user pick a camera from a
 * dropdown, then loads that camera's recording dates and shows each date as a card that calls
 * onDay with the camera name and date. Two LaunchedEffect blocks do the loading, and both are
 * keyed on the retry counter, so tapping retry in the error banner reruns both. The second block
 * also reruns whenever the selection changes. Compose state holds each list, with null meaning
 * still loading, plus a single loadError that, while set, replaces everything below the download
 * button.
 */
package com.daltaren.nvr.ui.recordings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.data.Camera
import com.daltaren.nvr.ui.common.Dropdown
import com.daltaren.nvr.ui.common.EmptyState
import com.daltaren.nvr.ui.common.ErrorBanner
import com.daltaren.nvr.ui.common.GhostButton
import com.daltaren.nvr.ui.common.LoadingBox
import com.daltaren.nvr.ui.common.NeonCard
import com.daltaren.nvr.util.errorText

@Composable
fun RecordingsScreen(
    container: AppContainer,
    onDay: (camera: String, date: String) -> Unit,
    onDownloadRange: () -> Unit = {},
) {
    // Null while the request runs; a failed load leaves it null and sets loadError instead.
    var cams by remember { mutableStateOf<List<Camera>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Only the error banner increments this; its value matters only in that a change restarts both
    // effects.
    var retry by remember { mutableStateOf(0) }

    var selected by remember { mutableStateOf<String?>(null) } // null = sin cámara elegida
    var dates by remember { mutableStateOf<List<String>?>(null) }

    // Carga la lista de cámaras (con un banner de reintento si falla).
    LaunchedEffect(retry) {
        // Clearing both first hides the banner and shows the spinner during the new attempt.
        loadError = null
        cams = null
        try {
            val list = container.api.cameras()
            cams = list
            // The null check keeps the user's chosen camera across retries instead of resetting to
            // the first one; an empty list leaves selected null, so the dates effect returns
            // early.
            if (selected == null) selected = list.firstOrNull()?.name  // por defecto, la 1.ª cámara
        } catch (e: Throwable) { loadError = errorText(e) }
    }

    // Al cambiar la cámara, carga las fechas con esas grabaciones
    LaunchedEffect(selected, retry) {
        val sel = selected ?: return@LaunchedEffect   // sin cámara elegida aún (carga inicial)
        dates = null
        // A failure while loading dates shows the error banner, whose retry loads them again.
        // Setting null on the line above shows the spinner again while the request runs.
        dates = try { container.api.dates(sel) } catch (e: Throwable) { loadError = errorText(e); emptyList() }
    }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Text("Grabaciones", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        GhostButton("⤓  Descargar por rango", onDownloadRange, Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))

        // Order matters: an error takes priority over loading and empty states, so a failed dates
        // request also hides the dropdown until retry.
        when {
            loadError != null -> ErrorBanner(loadError!!, onRetry = { retry++ })
            cams == null -> LoadingBox()
            cams!!.isEmpty() -> EmptyState("No hay cámaras.")
            else -> {
                val sel = selected
                // The placeholder shows only before the first load picks a camera; choosing a name
                // updates selected, which restarts the dates effect.
                Dropdown(sel ?: "Elegir cámara", cams!!.map { it.name }, { selected = it }, "Cámara", Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))

                // Dates become non-null only after the dates effect has run with a non-null
                // selection, which is what lets sel!! in the card click hold. Adaptive(150.dp)
                // fits as many columns of at least 150dp as the width allows: for a 336dp width
                // with 10dp spacing, (336 + 10) / (150 + 10) gives 2 columns.
                when {
                    dates == null -> LoadingBox()
                    dates!!.isEmpty() -> EmptyState("Sin grabaciones para esta cámara.")
                    else -> LazyVerticalGrid(
                        columns = GridCells.Adaptive(150.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        items(dates!!.reversed()) { d ->   // orden inverso al de la API
                            NeonCard(onClick = { onDay(sel!!, d) }, modifier = Modifier.fillMaxWidth()) {
                                Column(
                                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 22.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text("📅", style = MaterialTheme.typography.headlineSmall)
                                    Spacer(Modifier.height(6.dp))
                                    // The date string is shown exactly as the API returned it,
                                    // with no parsing or formatting.
                                    Text(d, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
