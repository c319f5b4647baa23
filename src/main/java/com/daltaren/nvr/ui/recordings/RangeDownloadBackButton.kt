/*
 * Returns a lambda instead of drawing, so a caller can hand the button over as ready-made content.
 */
package com.daltaren.nvr.ui.recordings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Back button for the download screen. */
internal fun RangeDownloadBackButton(onBack: () -> Unit): @Composable () -> Unit = {
    IconButton(onClick = onBack) {
        // "Volver" is the icon's accessibility description. The auto-mirrored arrow flips in
        // right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver")
    }
}
