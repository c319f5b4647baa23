/*
 * Draws a back arrow in a fixed white tint, whatever the theme; it takes no parameters or click
 * handler, so the icon itself handles no taps.
 */
package com.daltaren.nvr.ui.live

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// White back-arrow icon shown on the full-screen live view.
@Composable
internal fun LiveFullScreenBackIcon() {
    // Screen readers announce contentDescription, so this label stays in Spanish.
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = "Volver",
        tint = Color.White,
    )
}
