/*
 * Plays one camera's RTSP stream full screen, with a top bar for status and a bottom selector for
 * stream quality. One effect fetches the camera with retries, and a second starts the stream once
 * the camera is loaded and again whenever the quality changes. The remembered ExoPlayer is shared
 * by start, the listener and the PlayerView, and is released when the composable leaves. The
 * listener sets isLive and status from the playback state. On an error it runs a single retry
 * coroutine that restarts the stream with growing pauses until playback reaches READY.
 */
package com.daltaren.nvr.ui.live

import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.ui.PlayerView
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.data.Camera
import com.daltaren.nvr.ui.common.PillSelector
import com.daltaren.nvr.ui.common.StatusDot
import com.daltaren.nvr.ui.common.rememberFullscreen
import com.daltaren.nvr.ui.theme.Palette
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Player a pantalla completa de una cámara. Reanuda sola si se cae la red:
 * listener de error -> backoff 1s,2s,4s… (tope 15s) hasta reconectar.
 */
@Composable
fun LiveFullScreen(container: AppContainer, camId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var cam by remember { mutableStateOf<Camera?>(null) }
    var hi by remember { mutableStateOf(false) }
    // Status text shown in the top bar; both the fetch loop and the player listener write it.
    var status by remember { mutableStateOf("Conectando…") }
    // True only while the player is in STATE_READY; it stops the retry loop and sets the status
    // dot colour.
    var isLive by remember { mutableStateOf(false) }

    // Player propio con buffer corto.
    val player = remember {
        // Arguments in order: 1000 ms minimum buffer, 5000 ms maximum, 500 ms buffered before
        // playback starts and 1000 ms after a rebuffer.
        val lc = DefaultLoadControl.Builder()
            .setBufferDurationsMs(1000, 5000, 500, 1000).build()
        ExoPlayer.Builder(context).setLoadControl(lc).build().apply {
            // Keeps network and CPU wake locks while the player plays, so the stream keeps running
            // with the screen dimmed.
            setWakeMode(C.WAKE_MODE_NETWORK)
        }
    }

    LaunchedEffect(camId) {
        // A failed fetch is tried again with the same back-off as the stream; no stream starts
        // while cam is null.
        var backoffMs = 1000L
        // Pauses grow 1000, 2000, 4000, 8000, then 15000 ms, because doubling 8000 gives 16000,
        // which is capped at 15000. The delay can run inside onFailure because that lambda is
        // inline in the effect's coroutine.
        while (cam == null) {
            runCatching { container.api.camera(camId) }.onSuccess { cam = it }.onFailure {
                status = "Sin señal · reintentando"
                delay(backoffMs); backoffMs = minOf(backoffMs * 2, 15_000)
            }
        }
    }

    fun start(c: Camera) {
        // The camera name and the quality pick the stream path: a camera named door gives
        // cam_door_h264 on Hi and cam_door_sub_h264 on Low.
        val name = "cam_" + c.name + if (hi) "_h264" else "_sub_h264"
        val url = container.serverConfig.value.rtspUrl(name)
        // Forces RTP over TCP instead of UDP, and fails the RTSP session after 10 s without a
        // response.
        val source = RtspMediaSource.Factory()
            .setForceUseRtpTcp(true)
            .setTimeoutMs(10_000)
            .createMediaSource(MediaItem.fromUri(url))
        // Replaces whatever source was playing, so each call drops the old stream before preparing
        // the new one.
        player.setMediaSource(source)
        player.prepare()
        player.playWhenReady = true
    }

    // Restarts the stream whenever the camera loads or the quality changes; nothing plays while
    // cam is null. The effect starts the camera it is keyed on, so the one keyed on null never
    // starts a camera that loaded before it ran.
    val loaded = cam
    LaunchedEffect(loaded, hi) { loaded?.let { start(it) } }

    DisposableEffect(Unit) {
        var retry: Job? = null
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Any state other than READY clears isLive, including IDLE after an error.
                isLive = state == Player.STATE_READY
                when (state) {
                    Player.STATE_READY -> status = "En vivo"
                    Player.STATE_BUFFERING -> status = "Conectando…"
                }
            }
            override fun onPlayerError(e: PlaybackException) {
                status = "Sin señal · reintentando"
                // One retry loop at a time: the errors of its own restarts land here while it runs.
                if (retry?.isActive == true) return
                retry = scope.launch {
                    var backoffMs = 1000L
                    // Each pass waits the back-off, restarts, then allows 2500 ms for READY, so
                    // restarts land at about 1.0 s, 5.5 s and 12.0 s. The loop ends when isLive
                    // turns true or the composition's scope is cancelled.
                    while (isActive && !isLive) {
                        delay(backoffMs)
                        backoffMs = minOf(backoffMs * 2, 15_000)
                        cam?.let { start(it) }
                        delay(2500)
                    }
                }
            }
        }
        player.addListener(listener)
        // The listener is removed before release so that no callback reaches state that has left
        // composition.
        onDispose { player.removeListener(listener); player.release() }
    }

    // Atrás sale de pantalla completa si está activa.
    val fs = rememberFullscreen()
    // While fullscreen is off, this handler is disabled and Back falls through to the other
    // handlers.
    BackHandler(enabled = fs.active) { fs.toggle() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once, so the PlayerView is bound to the single remembered player for
        // its whole life.
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    useController = false
                    keepScreenOn = true
                    setBackgroundColor(android.graphics.Color.BLACK)
                    this.player = player
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        Row(
            Modifier.align(Alignment.TopStart).fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = Color.White) }
            StatusDot(if (isLive) Palette.mint else Palette.amber)
            Spacer(Modifier.width(6.dp))
            // Stays blank until the camera fetch succeeds.
            Text(cam?.name ?: "", color = Color.White, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.width(8.dp))
            // An alpha of 0xCC (204 of 255) gives white at about 80 % opacity.
            Text(status, color = Color(0xCCFFFFFF), style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = fs.toggle) {
                Icon(
                    if (fs.active) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                    contentDescription = "Pantalla completa",
                    tint = Color.White,
                )
            }
        }

        Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp)) {
            // Changing the selection rekeys the effect on loaded and hi, which restarts the stream
            // on the other path.
            PillSelector(listOf(false to "Low", true to "Hi"), selected = hi, onSelect = { hi = it })
        }
    }
}
