/*
 * Shows a live-view screen where the user enters a host, port and camera name, picks Low or Hi
 * quality, and starts or stops an RTSP stream on a single ExoPlayer that lasts as long as the
 * screen. All screen state lives in remembered MutableState holders. The player's listener and the
 * play function both write into these holders. play sets Checking, then either Error or
 * Connecting, while the listener maps playback events to Connecting, Live, Error or Idle and fills
 * in the track summary. A TCP probe on the IO dispatcher runs before any media source is built, so
 * an unreachable host ends in Error without touching the player. The player is released when the
 * composable leaves composition.
 */
package com.daltaren.nvr.ui.live

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.ui.PlayerView
import com.daltaren.nvr.ui.theme.Palette
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Vista de prueba en vivo: reproduce el stream RTSP de una cámara con
 * Media3/ExoPlayer.
 *
 * Antes de reproducir hace un chequeo TCP a host:puerto, para que si no hay
 * red el mensaje sea claro en vez de un timeout del socket RTSP.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpikePlayerScreen() {
    // The context is used only inside the remember block below, to build the player.
    val context = LocalContext.current
    // This scope is tied to the composition, so a probe started by play is cancelled if the screen
    // leaves composition while the probe is still running.
    val scope = rememberCoroutineScope()

    // The fields hold raw, unvalidated strings. play parses the port when it runs and falls back
    // to 8554 if the text is not an integer.
    val host = remember { mutableStateOf("10.10.0.2") }
    val port = remember { mutableStateOf("8554") }
    val cam  = remember { mutableStateOf("pasillo") }
    val hi   = remember { mutableStateOf(false) }          // false = sub-stream
    // playing only controls the placeholder drawn over the video. It becomes true only after a
    // successful probe and prepare. Stop, a quality change or a failed probe set it back to false.
    val playing  = remember { mutableStateOf(false) }
    val liveState = remember { mutableStateOf<LiveState>(LiveState.Idle) }
    // Holds the selected-track summary written by onTracksChanged. An empty value makes the bottom
    // line a plain spacer.
    val info = remember { mutableStateOf("") }

    // remember builds the player and its listener once, so recompositions reuse the same instance.
    // The listener writes straight into the state holders above.
    val player = remember {
        // Buffer chico: es en vivo.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 1_000,
                /* maxBufferMs = */ 5_000,
                /* bufferForPlaybackMs = */ 500,
                /* bufferForPlaybackAfterRebufferMs = */ 1_000,
            )
            .build()
        // With these values, playback can start once 500 ms is buffered, or 1 s after a rebuffer,
        // and the player loads at most 5 s ahead.
        ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .build().apply {
                // Network wake mode keeps the CPU and Wi-Fi awake while playing, so the stream is
                // not starved when the screen is off. It needs the wake-lock permission.
                setWakeMode(C.WAKE_MODE_NETWORK)
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        // STATE_ENDED is shown as an error because a live stream reaching its end
                        // means the transmission stopped. STATE_IDLE and any other state map to
                        // Idle, except IDLE after a player error, which keeps the error shown.
                        liveState.value = when (state) {
                            Player.STATE_BUFFERING -> LiveState.Connecting
                            Player.STATE_READY -> LiveState.Live
                            Player.STATE_ENDED -> LiveState.Error("La transmisión terminó")
                            else -> if (playerError != null) liveState.value else LiveState.Idle
                        }
                    }
                    // The message is empty when null, and trim then drops the trailing space. For
                    // example, "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED" with no message becomes
                    // "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:".
                    override fun onPlayerError(error: PlaybackException) {
                        liveState.value = LiveState.Error(
                            (error.errorCodeName + ": " + (error.message ?: "")).trim()
                        )
                    }
                    // Builds one entry per selected track, joined by three spaces. For example, a
                    // selected "video/avc" track at 1280×720 plus a selected audio track with no
                    // width gives "avc · 1280×720   " followed by the audio codec, then trimmed.
                    override fun onTracksChanged(tracks: Tracks) {
                        val sb = StringBuilder()
                        for (g in tracks.groups) {
                            for (i in 0 until g.length) {
                                // Tracks that are offered but not selected for playback are
                                // skipped.
                                if (!g.isTrackSelected(i)) continue
                                val f = g.getTrackFormat(i)
                                // Only formats that report a positive width get a size suffix.
                                // Audio formats leave width unset, so they contribute just the
                                // codec.
                                val res = if (f.width > 0) " · ${f.width}×${f.height}" else ""
                                // The codec is the part of the MIME type after the slash, and "?"
                                // when there is no MIME type.
                                val codec = f.sampleMimeType?.substringAfter('/') ?: "?"
                                sb.append(codec + res).append("   ")
                            }
                        }
                        // trim removes the trailing separator. With no selected tracks the result
                        // is empty and the info line disappears.
                        info.value = sb.toString().trim()
                    }
                })
            }
    }

    // The Unit key makes the effect run once, so the player is released only on disposal. It must
    // not be used after that.
    DisposableEffect(Unit) { onDispose { player.release() } }

    Scaffold(
        topBar = { TopAppBar(title = { Text("En vivo") }) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Card(
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                ),
            ) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    SectionLabel("Conexión")
                    // Editing a field only updates state. A running stream keeps its URL until
                    // "Ver en vivo" is pressed again.
                    SoftField(host.value, { host.value = it }, "Host (IP del L-link en la Pi 5)", Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        SoftField(port.value, { port.value = it }, "Puerto", Modifier.weight(0.4f))
                        SoftField(cam.value, { cam.value = it }, "Cámara (MediaMTX)", Modifier.weight(0.6f))
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Switching quality clears playing and info. The new quality reaches the
                        // URL only on the next play, because streamUrl reads hi at that point.
                        QualityToggle(hi.value) { hi.value = it; playing.value = false; info.value = "" }
                        Spacer(Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each tap runs play again, which probes and then replaces the player's
                        // current media source.
                        Button(
                            onClick = { play(scope, host, port, cam, hi, playing, liveState, info, player) },
                            modifier = Modifier.weight(1f),
                            shape = MaterialTheme.shapes.medium,
                        ) { Text("Ver en vivo") }
                        // Stop halts the player and resets playing, status and info, which brings
                        // back the placeholder and an Idle chip.
                        OutlinedButton(
                            onClick = { player.stop(); playing.value = false; liveState.value = LiveState.Idle; info.value = "" },
                            modifier = Modifier.weight(0.5f),
                            shape = MaterialTheme.shapes.medium,
                        ) { Text("Detener") }
                    }
                }
            }

            // The chip draws whatever colour and label the current LiveState supplies.
            StatusChip(liveState.value)

            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(MaterialTheme.shapes.large)
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                // factory runs once and there is no update block, so the view keeps the same
                // player for its whole life.
                AndroidView(
                    factory = { c ->
                        PlayerView(c).apply {
                            // The built-in controls are hidden, and the display stays on while the
                            // view is attached.
                            useController = false
                            keepScreenOn = true
                            // The explicit this targets the view's property. The bare player on
                            // the right is the remembered ExoPlayer, because local variables take
                            // precedence over receiver members.
                            this.player = player
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                // Drawn after the AndroidView in the same Box, so it sits on top of the video
                // area.
                if (!playing.value) {
                    Column(
                        Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Outlined.Videocam, contentDescription = null,
                            modifier = Modifier.size(44.dp), tint = Palette.textLow,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Toca «Ver en vivo»",
                            color = Palette.textLow,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            if (info.value.isNotEmpty()) {
                Text(
                    info.value,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            } else {
                // Keeps a 12 dp gap at the bottom when there is no track info.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

// URL RTSP de la cámara elegida: Hi usa cam_<cam>, Low el sub-stream cam_<cam>_sub.
private fun streamUrl(host: String, port: String, cam: String, hi: Boolean): String =
    "rtsp://$host:$port/cam_$cam" + (if (hi) "" else "_sub") + "?video=h264&audio=pcma"

/**
 * Sets Checking synchronously so the chip reacts at once, then launches a coroutine that probes
 * the host and, only on success, loads and starts the stream.
 */
private fun play(
    scope: CoroutineScope,
    host: MutableState<String>,
    port: MutableState<String>,
    cam: MutableState<String>,
    hi: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    liveState: MutableState<LiveState>,
    info: MutableState<String>,
    player: ExoPlayer,
) {
    // For example, "8554x" parses to null, so the probe and the error message use 8554. The URL is
    // built from the port text as typed.
    val p = port.value.toIntOrNull() ?: 8554
    liveState.value = LiveState.Checking
    info.value = ""
    // After withContext returns, execution resumes on the scope's own dispatcher, so the player
    // calls below happen on the UI thread rather than the IO pool.
    scope.launch {
        // Chequeo TCP previo a host:puerto.
        val reachable = withContext(Dispatchers.IO) {
            // Opens and immediately closes a plain TCP connection on the IO dispatcher. Any
            // exception (unknown host, refused connection, network unreachable, no answer within
            // 3 s) makes runCatching fail, and that failure counts as unreachable. Only whether the
            // connect succeeds matters; nothing is sent.
            runCatching { Socket().use { it.connect(InetSocketAddress(host.value, p), 3_000) } }.isSuccess
        }
        // On failure, the player is left as it was and the error names the host and the parsed
        // port.
        if (!reachable) {
            liveState.value = LiveState.Error("No llego a ${host.value}:$p — conecta el WiFi del almacén o la VPN")
            playing.value = false
            return@launch
        }
        // Fuerza RTP sobre TCP.
        val mediaSource = RtspMediaSource.Factory()
            .setForceUseRtpTcp(true)
            .setTimeoutMs(10_000)
            .createMediaSource(MediaItem.fromUri(streamUrl(host.value, port.value, cam.value, hi.value)))
        // Replaces any previous source. prepare starts loading, and playWhenReady lets playback
        // begin once enough is buffered.
        player.setMediaSource(mediaSource)
        player.prepare()
        player.playWhenReady = true
        playing.value = true
        // The listener later moves this to Live on STATE_READY, or to Error if loading fails.
        liveState.value = LiveState.Connecting
    }
}

/**
 * Shows the text in upper case as a small semibold heading.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text.uppercase(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A single-line filled field with its indicator line hidden in every state. Only the container
 * shade and label colour change with focus.
 */
@Composable
private fun SoftField(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier) {
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        shape = MaterialTheme.shapes.medium,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            cursorColor = MaterialTheme.colorScheme.primary,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
            focusedLabelColor = MaterialTheme.colorScheme.primary,
        ),
    )
}

/** Control de tablero: píldora Low/Hi. */
@Composable
fun QualityToggle(hi: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .padding(4.dp),
    ) {
        // Lays out the Low option first and then Hi. The one equal to hi gets the primary fill and
        // on-primary text.
        listOf(false to "Low", true to "Hi").forEach { (value, label) ->
            val selected = hi == value
            // Keyed on onChange and value, so the click lambda is rebuilt only when the caller
            // passes a different callback.
            val onClick = remember(onChange, value) { { onChange(value) } }
            Text(
                label,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (selected) MaterialTheme.colorScheme.primary else Color.Transparent)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                color = if (selected) MaterialTheme.colorScheme.onPrimary
                else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shows a 9 dp dot in the state's colour next to its label. Only color and label are read from the
 * state.
 */
@Composable
fun StatusChip(state: LiveState) {
    Row(
        Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(9.dp).clip(CircleShape).background(state.color))
        Spacer(Modifier.width(8.dp))
        Text(
            state.label,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
