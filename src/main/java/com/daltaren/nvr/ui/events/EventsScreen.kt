/*
 * Lists recent events as cards and plays a chosen clip or full recording above the list. A
 * LaunchedEffect keyed on a retry counter loads and sorts the events. Its error, null or list
 * state picks the error banner, spinner, empty text or list. Each card reports a server-relative
 * URL through onPlay, which sets the playing state. The player at the top turns that state into an
 * absolute URL and sends the session cookie.
 */
package com.daltaren.nvr.ui.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.data.EventItem
import com.daltaren.nvr.ui.common.EmptyState
import com.daltaren.nvr.ui.common.ErrorBanner
import com.daltaren.nvr.ui.common.GhostButton
import com.daltaren.nvr.ui.common.LoadingBox
import com.daltaren.nvr.ui.common.NeonCard
import com.daltaren.nvr.ui.common.RecordingPlayer
import com.daltaren.nvr.util.errorText

/** Eventos recientes: foto, etiqueta, % de persona, cámara, fecha y hora; tocar reproduce el clip. */
@Composable
fun EventsScreen(container: AppContainer) {
    var events by remember { mutableStateOf<List<EventItem>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The banner's retry increments this counter, which restarts the loading effect.
    var retry by remember { mutableStateOf(0) }
    // Server-relative URL of the clip or full recording being played.
    var playing by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(retry) {
        // Both are reset first, so a retry shows the spinner instead of the old banner.
        error = null; events = null
        try {
            // Sorts newest first by the text of date, a space and time, compared as strings, not
            // as parsed times.
            events = container.api.recentEvents().sortedByDescending { it.date + " " + it.time }
        } catch (e: Throwable) { error = e.errorText() }
    }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Text("Eventos", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // The player stays above the list once a card sets playing. A new URL replaces the current
        // playback.
        playing?.let {
            RecordingPlayer(container.urls.abs(it), container.provider.cookieJar.rawHeader(),
                Modifier.fillMaxWidth().aspectRatio(16f / 9f))
            Spacer(Modifier.height(8.dp))
        }
        val list = events
        when {
            // The error branch is checked first, so a failed load never falls through to the
            // spinner.
            error != null -> ErrorBanner(error!!) { retry++ }
            list == null -> LoadingBox()
            list.isEmpty() -> EmptyState("Sin eventos recientes.")
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(list) { ev -> EventCard(container, ev, onPlay = { playing = it }) }
            }
        }
    }
}

@Composable
private fun EventCard(container: AppContainer, ev: EventItem, onPlay: (String) -> Unit) {
    // Tapping a card whose event has no clip URL does nothing.
    NeonCard(onClick = { ev.clip_url?.let(onPlay) }, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Events without a photo skip both the thumbnail and its spacer, so the text starts at
            // the card's edge.
            ev.photo_url?.let {
                AsyncImage(
                    model = container.urls.abs(it),
                    contentDescription = ev.label,
                    imageLoader = container.imageLoader,
                    modifier = Modifier.size(96.dp, 54.dp).clip(MaterialTheme.shapes.small),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(10.dp))
            }
            Column(Modifier.weight(1f)) {
                // The person percentage is appended only when present, e.g. person_pct 87 gives
                // "<label> · persona 87%".
                Text(ev.label + (ev.person_pct?.let { " · persona $it%" } ?: ""), fontWeight = FontWeight.Medium)
                Text("${ev.camera} · ${ev.date} ${ev.time}", style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The full-recording button appears only when there is a full URL. full_seconds is
                // divided by 60 with whole-number division, so 150 s shows as "2 min" and anything
                // under 60 s as "0 min".
                ev.full_url?.let { full ->
                    GhostButton("Grabación completa" + (ev.full_seconds?.let { " · ${it / 60} min" } ?: ""),
                        { onPlay(full) })
                }
            }
        }
    }
}
