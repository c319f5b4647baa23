package com.daltaren.nvr.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.data.SessionBus
import com.daltaren.nvr.ui.common.LoadingBox
import com.daltaren.nvr.ui.login.LoginScreen
import com.daltaren.nvr.ui.server.ServerScreen
import kotlinx.coroutines.flow.firstOrNull

/** Tab metadata for the bottom navigation bar. */
private val TABS = listOf(
    Tab("live", "Vivo", Icons.Outlined.GridView),
    Tab("recordings", "Grabaciones", Icons.Outlined.VideoLibrary),
    Tab("events", "Eventos", Icons.Outlined.Notifications),
    Tab("cameras", "Cámaras", Icons.Outlined.Videocam),
    Tab("system", "Sistema", Icons.Outlined.Settings),
)

/**
 * Root of the app: decides the initial [Phase] by inspecting saved preferences and the
 * backend session, then shows either the auth screens or the main tab scaffold.
 *
 * Boot logic:
 * - No host saved -> [Phase.Server].
 * - Host saved -> ping `me()`; on success [Phase.Ready], on an error response [Phase.Login].
 * - If the request throws -> [Phase.Ready] when a cookie is saved, otherwise [Phase.Login].
 */
@Composable
fun AppRoot(container: AppContainer) {
    // remember keeps the phase across recompositions only; a configuration change that recreates
    // the activity reruns the boot check.
    var phase by remember { mutableStateOf(Phase.Loading) }

    LaunchedEffect(Unit) {
        // firstOrNull reads only the current stored value and does not keep collecting, so later
        // config edits never rerun boot.
        val cfg = container.prefs.config.firstOrNull()
        if (cfg == null || cfg.host.isBlank()) {
            phase = Phase.Server
            return@LaunchedEffect
        }
        val cookie = container.prefs.cookie.firstOrNull()
        // Must run before api.me(), so the request goes to the saved host with the saved cookie.
        container.applyServer(cfg, cookie)
        // A thrown request (e.g. host unreachable) is treated differently from an error response:
        // a saved cookie still lets the user in offline, while a non-success response always
        // forces login.
        phase = try {
            val resp = container.api.me()
            if (resp.isSuccessful) Phase.Ready else Phase.Login
        } catch (e: Throwable) {
            // Request failed: enter the app only if a cookie is saved; otherwise show login.
            if (cookie.isNullOrBlank()) Phase.Login else Phase.Ready
        }
    }

    // Session expiry -> back to login.
    LaunchedEffect(Unit) {
        // This collector lives for the whole of AppRoot, so an expiry signal during any phase,
        // even Server, switches to Login.
        SessionBus.expired.collect { phase = Phase.Login }
    }

    when (phase) {
        Phase.Loading -> LoadingBox()
        Phase.Server -> ServerScreen(container, onDone = { phase = Phase.Login })
        Phase.Login -> LoginScreen(
            container,
            onLoggedIn = { phase = Phase.Ready },
            onServer = { phase = Phase.Server },
        )
        // MainScaffold creates its own nav controller, so leaving Ready and returning starts again
        // at "live" with an empty back stack.
        Phase.Ready -> MainScaffold(container)
    }
}

@Composable
private fun MainScaffold(container: AppContainer) {
    val nav = rememberNavController()
    val backEntry by nav.currentBackStackEntryAsState()
    // Null until NavHost has composed its first destination, so the bar stays hidden for that
    // first frame.
    val currentRoute = backEntry?.destination?.route

    // Only the top-level tab routes show the bottom tab bar.
    val showBar = TABS.any { it.route == currentRoute }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            if (showBar) {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                    TabBarItems(currentRoute = currentRoute, nav = nav)
                }
            }
        },
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = "live",
            modifier = Modifier.padding(padding),
        ) {
            // ---- Top-level tabs ----
            composable("live") { LiveDestination(container, nav) }
            composable("recordings") { RecordingsDestination(container, nav) }
            composable("events") { EventsDestination(container) }
            composable("cameras") { CamerasDestination(container, nav) }
            composable("system", content = SystemScreenRoute(container).content)

            // ---- Nested detail routes ----
            composable("live/{camId}", content = LiveFullScreenRoute(container, nav).content)
            composable("recordings/range", content = RangeDownloadRoute(container, nav).content)
            // Declared after "recordings/range", and the literal segment count differs, so "range"
            // is never read as a camera id.
            composable("recordings/{cam}/{date}", content = DayRoute(container, nav).content)
            // The id and ip query arguments are optional, so one route serves both adding and
            // editing a camera.
            composable("cameras/edit?id={id}&ip={ip}", content = CameraEditRoute(container, nav).content)
            composable("cameras/scan") { CameraScanDestination(container, nav) }
        }
    }
}

/** One bar item per tab; switching keeps each tab's state and a single copy on the back stack. */
@Composable
private fun RowScope.TabBarItems(currentRoute: String?, nav: NavHostController) {
    TABS.forEach { tab ->
        NavigationBarItem(
            selected = currentRoute == tab.route,
            onClick = {
                nav.navigate(tab.route) {
                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            },
            icon = { Icon(tab.icon, contentDescription = null) },
            label = { Text(tab.label) },
        )
    }
}
