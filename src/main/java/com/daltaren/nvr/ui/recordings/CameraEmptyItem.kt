package com.daltaren.nvr.ui.recordings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltaren.nvr.ui.common.EmptyState

/**
 * Notice that the selected camera has no recordings. While no camera is
 * picked this renders a spacer instead.
 */
internal fun CameraEmptyItem(cam: MutableState<String?>): @Composable LazyItemScope.() -> Unit = {
    if (cam.value != null) {
        // Shown only once a camera is chosen; before that, empty means nothing was asked yet, not
        // that the camera lacks recordings.
        EmptyState("Esta cámara no tiene grabaciones.")
    } else {
        // Keeps the item from collapsing to zero height while no camera is picked.
        Spacer(Modifier.height(4.dp))
    }
}
