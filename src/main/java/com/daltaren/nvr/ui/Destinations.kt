/*
 * Connects the tab and scan screens to navigation. Each destination passes the shared container to
 * its screen and turns the screen's callbacks into route strings for the NavHostController, so
 * these strings must match the routes the nav graph registers. Only the events destination takes
 * no controller, because its screen has no navigation callbacks.
 */
package com.daltaren.nvr.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.ui.cameras.CameraScanScreen
import com.daltaren.nvr.ui.cameras.CamerasScreen
import com.daltaren.nvr.ui.events.EventsScreen
import com.daltaren.nvr.ui.live.LiveGridScreen
import com.daltaren.nvr.ui.recordings.RecordingsScreen

// Tab and scan destinations of AppNav: each shows its screen and turns its callbacks into routes.

@Composable
internal fun LiveDestination(container: AppContainer, nav: NavHostController) {
    // A tapped camera opens its own live route, e.g. camera 3 → "live/3".
    LiveGridScreen(container) { camId -> nav.navigate("live/$camId") }
}

@Composable
internal fun RecordingsDestination(container: AppContainer, nav: NavHostController) {
    RecordingsScreen(
        container,
        onDay = { cam, date -> nav.navigate("recordings/$cam/$date") },
        onDownloadRange = { nav.navigate("recordings/range") },
    )
}

@Composable
internal fun EventsDestination(container: AppContainer) {
    EventsScreen(container)
}

@Composable
internal fun CamerasDestination(container: AppContainer, nav: NavHostController) {
    // Editing and creating share the cameras/edit route; only editing adds the id query argument.
    CamerasScreen(
        container,
        onEdit = { id -> nav.navigate("cameras/edit?id=$id") },
        onNew = { nav.navigate("cameras/edit") },
        onScan = { nav.navigate("cameras/scan") },
    )
}

@Composable
internal fun CameraScanDestination(container: AppContainer, nav: NavHostController) {
    // A picked scan result opens the same edit route with an ip argument instead of an id, e.g.
    // cameras/edit?ip=192.168.1.40. The trailing lambda is onBack and pops the scan screen.
    CameraScanScreen(container, onPick = { ip -> nav.navigate("cameras/edit?ip=$ip") }) { nav.popBackStack() }
}
