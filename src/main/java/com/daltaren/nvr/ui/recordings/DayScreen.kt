/*
 * Shows one camera's day. Recorded segments appear in start order, each flagged when a motion mark
 * overlaps it, followed by that day's events, and the tapped segment plays above the list. One
 * LaunchedEffect keyed on a retry counter fetches segments, motion marks and events in turn.
 * RangeCalc and localMs turn file names and mark timestamps into comparable local milliseconds.
 * The selected file name is the playing state; it builds the recording URL and highlights its row.
 */
package com.daltaren.nvr.ui.recordings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import com.daltaren.nvr.data.EventItem
import com.daltaren.nvr.data.MotionMark
import com.daltaren.nvr.data.Segment
import com.daltaren.nvr.ui.common.EmptyState
import com.daltaren.nvr.ui.common.ErrorBanner
import com.daltaren.nvr.ui.common.LoadingBox
import com.daltaren.nvr.ui.common.RecordingPlayer
import com.daltaren.nvr.ui.common.SectionLabel
import com.daltaren.nvr.ui.common.StatusDot
import com.daltaren.nvr.ui.theme.Palette
import com.daltaren.nvr.util.RangeCalc
import com.daltaren.nvr.util.TimeFmt
import com.daltaren.nvr.util.errorText
import java.util.TimeZone

/** Un día de grabaciones de una cámara: segmentos (con movimiento marcado) y eventos. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DayScreen(container: AppContainer, cam: String, date: String, onBack: () -> Unit) {
    var segments by remember { mutableStateOf<List<Segment>?>(null) }
    // Marks and events start empty rather than null, because only segments decides whether the day
    // is still loading.
    var marks by remember { mutableStateOf<List<MotionMark>>(emptyList()) }
    var events by remember { mutableStateOf<List<EventItem>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableStateOf(0) }
    // Holds a segment file name, not a URL. container.urls.recording builds the URL from camera,
    // date and file.
    var playing by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(retry) {
        // Only error and segments are reset, so during a retry the previous marks and events stay
        // until new ones arrive.
        error = null; segments = null
        try {
            // The three calls run one after another. If any of them fails, the whole load goes to
            // the error banner and segments stays null, even if marks were already replaced.
            val segs = container.api.segments(cam, date)
            marks = container.api.motion(cam, date)
            events = container.api.dayEvents(cam, date)
            // A segment whose start cannot be derived from its file name sorts last through
            // Long.MAX_VALUE.
            segments = segs.sortedBy { RangeCalc.segmentStartMs(date, it.file) ?: Long.MAX_VALUE }
        } catch (e: Throwable) { error = e.errorText() }
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("$cam · $date", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 12.dp)) {
            // The player reads the cookie when it is built for a given file. Choosing another row
            // rebuilds it for that file's URL.
            playing?.let { file ->
                RecordingPlayer(container.urls.recording(cam, date, file), container.provider.cookieJar.rawHeader(),
                    Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                Spacer(Modifier.height(8.dp))
            }
            val segs = segments
            when {
                error != null -> ErrorBanner(error!!) { retry++ }
                segs == null -> LoadingBox()
                // The day counts as empty only when it has no segments and no events. Either one
                // alone still shows the list with both section labels.
                segs.isEmpty() && events.isEmpty() -> EmptyState("Sin grabaciones este día.")
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    item { SectionLabel("Segmentos") }
                    items(segs) { s ->
                        val start = RangeCalc.segmentStartMs(date, s.file)
                        // A segment is flagged if any mark overlaps it. Marks whose start cannot
                        // be parsed are skipped, and a mark with no parseable end is treated as
                        // the single instant of its start.
                        val motion = start != null && marks.any { m ->
                            val from = localMs(m.started_at) ?: return@any false
                            RangeCalc.overlaps(start, s.duration_seconds, from, localMs(m.ended_at) ?: from)
                        }
                        // Tapping a row makes its file the playing one and highlights it. Tapping
                        // the same row again changes nothing.
                        SegmentRow(s, motion, selected = s.file == playing) { playing = s.file }
                    }
                    item { SectionLabel("Eventos") }
                    // This note is reached only when segments exist, since no segments and no
                    // events together take the empty branch above.
                    if (events.isEmpty()) item { EmptyState("Sin eventos este día.") }
                    items(events) { ev ->
                        Text("${ev.time} · ${ev.label}" + (ev.person_pct?.let { " · persona $it%" } ?: ""),
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

@Composable
private fun SegmentRow(s: Segment, motion: Boolean, selected: Boolean, onClick: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.surfaceContainerHighest
                             else MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Shows the file name as a time, e.g. "14-30-00.mp4" → "14:30:00".
            Text(s.file.removeSuffix(".mp4").replace("-", ":"), Modifier.weight(1f), fontWeight = FontWeight.Medium)
            if (motion) {
                StatusDot(Palette.amber); Spacer(Modifier.width(4.dp))
                Text("movimiento", style = MaterialTheme.typography.labelSmall, color = Palette.amber)
                Spacer(Modifier.width(10.dp))
            }
            // Duration appears in whole minutes only when known. The size text always comes from
            // TimeFmt.bytes, which is also passed a null size.
            Text((s.duration_seconds?.let { "${it / 60} min · " } ?: "") + TimeFmt.bytes(s.size_bytes),
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Server UTC timestamp → the local wall-clock milliseconds that RangeCalc works in. */
private fun localMs(utc: String?): Long? =
    TimeFmt.parseUtc(utc)?.time?.let { it + TimeZone.getDefault().getOffset(it) }
