/*
 * Reads the id and ip arguments from a back stack entry and shows CameraEditScreen, passing null
 * for an id that is missing, non-numeric or negative; its close callback pops the back stack.
 */
package com.daltaren.nvr.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.ui.cameras.CameraEditScreen

internal class CameraEditRoute(private val container: AppContainer, private val nav: NavHostController) {
    /**
     * For example, id "7" gives 7, while "abc" or "-3" ends up as null.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { e ->
        val id = e.arguments?.getString("id")?.toIntOrNull() ?: -1
        // A blank ip argument or the literal "null" means no ip is given.
        val ip = e.arguments?.getString("ip")?.takeIf { it.isNotBlank() && it != "null" }
        CameraEditScreen(container, if (id >= 0) id else null, ip) { nav.popBackStack() }
    }
}
