/*
 * Shows RangeDownloadScreen with the shared container and pops the back stack when it calls back.
 */
package com.daltaren.nvr.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.ui.recordings.RangeDownloadScreen

internal class RangeDownloadRoute(private val container: AppContainer, private val nav: NavHostController) {
    /**
     * The back stack entry is ignored, since this destination reads no arguments.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        RangeDownloadScreen(container) { nav.popBackStack() }
    }
}
