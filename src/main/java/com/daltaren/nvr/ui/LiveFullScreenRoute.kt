/*
 * Opens LiveFullScreen for the camId argument of a back stack entry; the screen's callback pops
 * the back stack.
 */
package com.daltaren.nvr.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.ui.live.LiveFullScreen

/**
 * Unlike the edit route, -1 is passed straight to LiveFullScreen rather than turned into null.
 */
internal class LiveFullScreenRoute(private val container: AppContainer, private val nav: NavHostController) {
    // A missing or non-numeric camId argument becomes -1.
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { e ->
        val id = e.arguments?.getString("camId")?.toIntOrNull() ?: -1
        LiveFullScreen(container, id) { nav.popBackStack() }
    }
}
