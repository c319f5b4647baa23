package com.daltaren.nvr

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.daltaren.nvr.ui.live.SpikePlayerScreen
import com.daltaren.nvr.ui.theme.ZosiTheme

/**
 * Holding these lambdas in one object reuses the same instances on every recomposition; root
 * wraps playerSurface, which wraps player, giving theme, then surface, then player.
 */
internal object SpikePlayerContent {
    // Pantalla del reproductor
    val player: @Composable () -> Unit = {
        SpikePlayerScreen()
    }

    // Superficie a pantalla completa que aloja el reproductor
    val playerSurface: @Composable () -> Unit = {
        Surface(modifier = Modifier.fillMaxSize(), content = player)
    }

    // Raíz de la actividad con el tema aplicado
    val root: @Composable () -> Unit = {
        ZosiTheme(playerSurface)
    }
}
