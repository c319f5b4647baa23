/*
 * Fallback key function that returns null for every clip it receives.
 */
package com.daltaren.nvr.ui.recordings

private val RangeDownloadNoKey: (Clip) -> Any? = { null }
