/*
 * Shows DayScreen for a back stack entry's cam and date arguments, popping the back stack when the
 * screen calls back.
 */
package com.daltaren.nvr.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.ui.recordings.DayScreen

internal class DayRoute(private val container: AppContainer, private val nav: NavHostController) {
    /**
     * A missing cam or date is passed on as an empty string, not rejected.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { e ->
        val cam = e.arguments?.getString("cam") ?: ""
        val date = e.arguments?.getString("date") ?: ""
        DayScreen(container, cam, date) { nav.popBackStack() }
    }
}
