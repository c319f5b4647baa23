package com.daltaren.nvr

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.daltaren.nvr.ui.live.SpikePlayerScreen
import com.daltaren.nvr.ui.theme.ZosiTheme

/**
 * Holding these lambdas in one object reuses the same instances on every recomposition; lambda-3
 * wraps lambda-2, which wraps lambda-1, giving theme, then surface, then player.
 */
internal object `ComposableSingletons$MainActivityKt` {
    // Pantalla del reproductor
    val `lambda-1`: @Composable () -> Unit = {
        SpikePlayerScreen()
    }

    // Superficie a pantalla completa que aloja el reproductor
    val `lambda-2`: @Composable () -> Unit = {
        Surface(modifier = Modifier.fillMaxSize(), content = `lambda-1`)
    }

    // Raíz de la actividad con el tema aplicado
    val `lambda-3`: @Composable () -> Unit = {
        ZosiTheme(`lambda-2`)
    }
}
