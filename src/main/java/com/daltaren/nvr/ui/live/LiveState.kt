package com.daltaren.nvr.ui.live

import androidx.compose.ui.graphics.Color
import com.daltaren.nvr.ui.theme.Palette

// Estado visible del reproductor.
// Los colores reusan la paleta de Zosi: mint=vivo, amber=transitorio, red=error.
sealed class LiveState(val label: String, val color: Color) {
    /**
     * Idle uses the low-emphasis text color rather than a status color.
     */
    data object Idle : LiveState("Listo", Palette.textLow)
    data object Connecting : LiveState("Conectando…", Palette.amber)
    data object Checking : LiveState("Comprobando servidor…", Palette.amber)
    data object Live : LiveState("En vivo", Palette.mint)

    /**
     * Not a data object, because each error shows its own message as the label and is always drawn
     * in red.
     */
    class Error(msg: String) : LiveState(msg, Palette.red)
}
