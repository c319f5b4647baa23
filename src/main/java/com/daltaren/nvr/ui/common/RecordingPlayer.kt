/*
 * Plays one server recording in an ExoPlayer shown through a PlayerView. The player is built once
 * per URL, with an HTTP source that sends the session cookie on each request. A DisposableEffect
 * releases it when the URL changes or the view leaves composition. Its playback errors go into a
 * state that overlays a short message on the video.
 */
package com.daltaren.nvr.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

/**
 * Reproduce un MP4 del servidor. Las peticiones HTTP del player llevan la cookie de sesión
 * ([cookie], p. ej. `nvr_session=…`), porque el servidor responde 401 sin ella.
 */
@Composable
fun RecordingPlayer(url: String, cookie: String?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on url, so each new recording starts with no error shown.
    var error by remember(url) { mutableStateOf<String?>(null) }
    // Also keyed only on url: the cookie is read when the player is built, and a different cookie
    // alone does not rebuild it.
    val player = remember(url) {
        val http = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(cookie?.let { mapOf("Cookie" to it) } ?: emptyMap())
        ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(http)).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }
    // Keyed on the player, so when url changes the old player loses its listener and is released,
    // and the new player's effect then adds a fresh listener.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayerError(e: PlaybackException) { error = e.errorCodeName }
        }
        player.addListener(listener)
        // Releasing here frees the player this effect attached to. Without it, each URL change
        // would leave a player holding decoder and network resources.
        onDispose { player.removeListener(listener); player.release() }
    }
    Box(modifier.background(Color.Black)) {
        // factory runs once for the view; update reattaches the current player on later
        // recompositions, including after a URL change.
        AndroidView(
            factory = { PlayerView(it).apply { this.player = player } },
            update = { it.player = player },
            modifier = Modifier.fillMaxSize(),
        )
        // The error's code name is overlaid at the bottom left of the video.
        error?.let {
            Text("No se pudo reproducir · $it", Modifier.align(Alignment.BottomStart).padding(8.dp),
                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }
    }
}
