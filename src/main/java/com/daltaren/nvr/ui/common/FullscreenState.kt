package com.daltaren.nvr.ui.common

/** Result of [rememberFullscreen]. */
class FullscreenState(
    /** True when media should render edge-to-edge with no chrome. */
    val active: Boolean,
    /**
     * Toggle fullscreen. Switching ON forces landscape. Switching OFF while the
     * device is in landscape pops back to portrait; while the device is in
     * portrait it stops a manual hold and the device-orientation rule decides.
     */
    val toggle: () -> Unit,
)
