/*
 * Immutable record of one clip that compares by all five fields; only sizeBytes may be null.
 */
package com.daltaren.nvr.ui.recordings

internal data class Clip(
    val date: String,
    val file: String,
    val label: String,
    val sizeBytes: Long?,
    val startMs: Long,
)
