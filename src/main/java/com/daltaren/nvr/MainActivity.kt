/*
 * Starts the Compose UI by taking the shared AppContainer from NvrApp and handing it to AppRoot
 * inside the theme and a full-size Surface. Edge-to-edge drawing is enabled, so safeDrawingPadding
 * keeps content clear of system bars and cutouts.
 */
package com.daltaren.nvr

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.daltaren.nvr.ui.AppRoot
import com.daltaren.nvr.ui.theme.ZosiTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast only succeeds while NvrApp is the declared application class; its lateinit
        // container is already set because Application.onCreate runs before any activity.
        val container = (application as NvrApp).container
        setContent {
            ZosiTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .safeDrawingPadding(),
                ) {
                    AppRoot(container)
                }
            }
        }
    }
}
