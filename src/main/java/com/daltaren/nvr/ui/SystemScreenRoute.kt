/*
 * Shows SystemScreen with the shared container; it reads no route arguments.
 */
package com.daltaren.nvr.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.ui.system.SystemScreen

/**
 * Takes no NavHostController, so this route gives the screen no callback to go back.
 */
internal class SystemScreenRoute(private val container: AppContainer) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SystemScreen(container)
    }
}
