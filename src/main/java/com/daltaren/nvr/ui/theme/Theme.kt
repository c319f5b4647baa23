package com.daltaren.nvr.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Colores de estado: mint = vivo, amber = transitorio, red = error. */
object Palette {
    val mint = Color(0xFF3DDC97)
    val amber = Color(0xFFFFB74D)
    val red = Color(0xFFE57373)
    val textLow = Color(0xFF8A94A6)
}

val AccentOrange = Color(0xFFFF9F43)
val CardBg = Color(0xFF1E242D)
val DeepBg = Color(0xFF0B0E12)
val Gray = Color(0xFF9AA3B2)

private val ZosiColors = darkColorScheme(
    primary = Palette.mint,
    onPrimary = Color(0xFF00391F),
    error = Palette.red,
    background = Color(0xFF12161C),
    surface = Color(0xFF12161C),
    surfaceContainer = CardBg,
    surfaceContainerHigh = Color(0xFF262D37),
    surfaceContainerHighest = Color(0xFF303845),
    onSurfaceVariant = Gray,
)

/** Tema oscuro de la app. */
@Composable
fun ZosiTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ZosiColors, content = content)
}
