/*
 * Shows the enabled cameras as live snapshot tiles, two per page in a horizontal pager.
 * LiveGridScreen owns loading, error and retry state and hands a non-empty list to LiveGrid.
 * LiveGrid slices the list into pages and marks only the current page's tiles as active. Each
 * SnapshotTile polls a timestamp while it is active and the lifecycle is resumed, and each new
 * timestamp makes a new image request. Tapping a tile passes the camera id to onOpen.
 */
package com.daltaren.nvr.ui.live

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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VideocamOff
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.data.Camera
import com.daltaren.nvr.ui.common.EmptyState
import com.daltaren.nvr.ui.common.ErrorBanner
import com.daltaren.nvr.ui.common.LoadingBox
import com.daltaren.nvr.util.errorText
import kotlin.math.ceil
import kotlinx.coroutines.delay

@Composable
fun LiveGridScreen(container: AppContainer, onOpen: (Int) -> Unit) {
    // Null means loading and an empty list means no enabled cameras, so the two cases render
    // differently.
    var cams by remember { mutableStateOf<List<Camera>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Retry counter: ErrorBanner increments it, which changes the LaunchedEffect key and reruns
    // the load.
    var refresh by remember { mutableStateOf(0) }

    // Runs on first composition and again on each refresh change; clearing error and cams first
    // makes the screen show LoadingBox during a retry.
    LaunchedEffect(refresh) {
        error = null
        cams = null
        try {
            cams = container.api.cameras().filter { it.enabled }
        } catch (e: Throwable) {
            // Any failure from the camera call or the filter ends up here, and its text is shown
            // in the banner.
            error = e.errorText()
        }
    }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Text("En vivo", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Error is checked before cams, so a failed retry shows the banner instead of the spinner.
        when {
            error != null -> ErrorBanner(error!!) { refresh++ }
            cams == null -> LoadingBox()
            cams!!.isEmpty() -> EmptyState("No hay cámaras habilitadas.")
            else -> LiveGrid(container, cams!!, onOpen)
        }
    }
}

/** Pager of snapshot tiles, two cameras per page, with page indicator dots below. */
@Composable
private fun LiveGrid(container: AppContainer, list: List<Camera>, onOpen: (Int) -> Unit) {
    val perPage = 2
    // Worked example: 5 cameras give ceil(2.5) = 3 pages and 4 cameras give 2; coerceAtLeast(1)
    // keeps at least one page for an empty list.
    val pages = ceil(list.size / perPage.toFloat()).toInt().coerceAtLeast(1)
    // The pageCount lambda returns the pages value computed for this composition.
    val pagerState = rememberPagerState(pageCount = { pages })

    Column(Modifier.fillMaxSize()) {
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            val slice = list.drop(page * perPage).take(perPage)
            // Tiles on every page other than currentPage get false, so they stop polling and keep
            // their last frame.
            val visible = page == pagerState.currentPage
            // Two full-width tiles stacked vertically; empty slots keep their share of the height.
            Column(
                Modifier.fillMaxSize().padding(horizontal = 0.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The loop runs over perPage instead of the slice size, so a lone tile on the last
                // page keeps half the height rather than filling the page.
                for (i in 0 until perPage) {
                    val cam = slice.getOrNull(i)
                    if (cam != null) {
                        SnapshotTile(
                            container, cam, visible, Modifier.fillMaxWidth().weight(1f),
                            onClick = { onOpen(cam.id) },
                        )
                    } else {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        // No indicator row when everything fits on one page.
        if (pages > 1) {
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                // The dot for the current page is drawn larger and in the primary colour.
                repeat(pages) { i ->
                    val color = if (i == pagerState.currentPage) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.surfaceContainerHighest
                    Box(
                        Modifier.padding(3.dp).size(if (i == pagerState.currentPage) 9.dp else 7.dp)
                            .clip(CircleShape).background(color),
                    )
                }
            }
        }
    }
}

@Composable
private fun SnapshotTile(
    container: AppContainer,
    camera: Camera,
    active: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Starts at composition time, so a tile has a URL to load before its polling loop ever runs.
    var tick by remember { mutableStateOf(System.currentTimeMillis()) }
    // Set only by the request listener below; it drives both the VideocamOff overlay and the
    // colour of the name dot.
    var failed by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Poll a fresh frame every ~5 s while this page is active and the screen is resumed.
    LaunchedEffect(active) {
        // An inactive tile returns at once, and its tick stays frozen; when active becomes true
        // again the effect restarts under the new key.
        if (!active) return@LaunchedEffect
        // The block is cancelled when the lifecycle drops below RESUMED and started again on
        // resume, and it sets tick right away, so a fresh frame loads when the screen comes back.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                tick = System.currentTimeMillis()
                // The wait starts right after tick is set and does not wait for the image to
                // finish loading, so a slow load can be overtaken by the next tick.
                delay(5_000)
            }
        }
    }

    Box(
        modifier
            .clip(MaterialTheme.shapes.medium)
            .background(Color.Black)
            .clickable(onClick = onClick),
    ) {
        // The tick from the polling loop goes into the snapshot URL, so each change gives a new
        // request and a fresh frame. The fixed memoryCacheKey ties every frame of one camera to a
        // single cache entry, per camera; it is only written, never read in place of a new frame,
        // and the last frame stays shown while the next one loads.
        val request = ImageRequest.Builder(LocalContext.current)
            .data(container.urls.snapshot(camera.id, "sub", tick))
            .memoryCacheKey("snap_${camera.id}")
            .memoryCachePolicy(CachePolicy.WRITE_ONLY)
            .placeholderMemoryCacheKey("snap_${camera.id}")
            .listener(
                onError = { _, _ -> failed = true },
                onSuccess = { _, _ -> failed = false },
            )
            .build()

        // Loads through the container's shared imageLoader, which also holds the per-camera memory
        // cache entry.
        AsyncImage(
            model = request,
            contentDescription = camera.name,
            imageLoader = container.imageLoader,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // The overlay sits on top of whatever frame is still shown, or on the black background if
        // no frame has loaded.
        if (failed) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.VideocamOff, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // Name + live dot scrim.
        Row(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Live dot: error colour after a failed load, primary colour after a successful one.
            Box(
                Modifier.size(7.dp).clip(CircleShape)
                    .background(if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary),
            )
            Spacer(Modifier.width(6.dp))
            Text(camera.name, color = Color.White, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium)
        }
    }
}
