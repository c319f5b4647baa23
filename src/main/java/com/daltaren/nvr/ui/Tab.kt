package com.daltaren.nvr.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A navigation tab: its route, its label, and its icon. */
data class Tab(val route: String, val label: String, val icon: ImageVector)
