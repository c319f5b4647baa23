/*
 * Returns the content lambda for one lazy-list item rather than drawing directly: a section label
 * and a dropdown of every camera's name. While `cams` is still null, the dropdown gets an empty
 * list. The button text is the chosen name, or a prompt when nothing is chosen yet.
 */
package com.daltaren.nvr.ui.recordings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltaren.nvr.data.Camera
import com.daltaren.nvr.ui.common.Dropdown
import com.daltaren.nvr.ui.common.SectionLabel

/**
 * Camera picker; choosing a camera clears the loaded clips.
 */
internal fun CameraPickerItem(
    cam: MutableState<String?>,
    cams: MutableState<List<Camera>?>,
    clips: MutableState<List<Clip>?>,
): @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Cámara")
    Spacer(Modifier.height(4.dp))
    val cur = cam.value ?: "Elegir cámara"
    Dropdown(
        cur,
        cams.value?.map { it.name } ?: emptyList(),
        remember {
            { it: String ->
                cam.value = it
                // Picking a camera always sets `clips` to null, even when the same camera is
                // picked again. This drops clips loaded for the earlier choice.
                clips.value = null
            }
        },
        "Cámara",
    )
}
