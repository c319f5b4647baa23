package com.daltaren.nvr.ui.common

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Fullscreen media state: media is fullscreen while the device is in landscape
 * or after a manual toggle, and the system bars are hidden while it is.
 * Toggling on forces sensor-landscape; toggling off from landscape locks
 * portrait until the rotation lands. The bars return and the orientation
 * unlocks when the owner leaves composition.
 *
 * Usage:
 * ```
 * val fs = rememberFullscreen()
 * if (fs.active) FullscreenMedia(..., onExit = fs.toggle) else EmbeddedMedia(..., onFullscreen = fs.toggle)
 * ```
 */
@Composable
fun rememberFullscreen(): FullscreenState {
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val view = LocalView.current
    // Null when the view's context is not an Activity; every window and orientation call then does
    // nothing.
    val activity = remember(view) { view.context as? Activity }
    var manual by remember { mutableStateOf(false) }
    // True while we force portrait after leaving fullscreen, so the still-landscape
    // configuration doesn't keep fullscreen active until the rotation lands.
    var lockingPortrait by remember { mutableStateOf(false) }
    // The portrait lock overrides both sources, so landscape configuration alone cannot keep
    // fullscreen on while the rotation is pending.
    val active = (manual || landscape) && !lockingPortrait

    // Apply system-bar visibility whenever fullscreen flips.
    // Leaving fullscreen always restores the bars.
    DisposableEffect(active) {
        val controller = activity?.window?.let { WindowCompat.getInsetsController(it, view) }
        if (active) {
            controller?.hide(WindowInsetsCompat.Type.systemBars())
            controller?.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
        // Nothing to undo here; the next run of this effect resets the bars, and final restoration
        // belongs to the Unit effect.
        onDispose { /* bars are restored by the Unit effect below */ }
    }

    // Once the device has rotated to portrait, drop the portrait lock and
    // release the orientation so the sensor decides again.
    LaunchedEffect(landscape, lockingPortrait) {
        // Clearing the lock only after portrait arrives stops a brief landscape reading from
        // reactivating fullscreen.
        if (lockingPortrait && !landscape) {
            lockingPortrait = false
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    // Last-resort cleanup when the owning screen leaves composition mid-fullscreen.
    DisposableEffect(Unit) {
        onDispose {
            // Releases any sensor-landscape or portrait lock so other screens follow the sensor
            // again.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            activity?.window?.let {
                WindowCompat.getInsetsController(it, view)?.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // Keyed on active, landscape and activity so the lambda never acts on a stale fullscreen state
    // or orientation.
    val toggle = remember(active, landscape, activity) {
        {
            if (active) {
                manual = false
                // While the device is landscape, force portrait so leaving
                // fullscreen actually takes effect.
                if (landscape) {
                    // Set before requesting portrait, so the next composition already reports
                    // inactive even though the configuration is still landscape.
                    lockingPortrait = true
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            } else {
                // Manual hold keeps fullscreen on even after rotating back to portrait.
                manual = true
                // Force sensor-landscape so the fullscreen player is wider
                // than tall regardless of how the phone is held.
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
    }

    return FullscreenState(active, toggle)
}
