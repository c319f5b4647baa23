/*
 * Adapts a per-clip key function into index-based lookups over items.
 */
package com.daltaren.nvr.ui.recordings

private fun RangeDownloadItemKey(
    key: (Clip) -> Any?,
    items: List<Clip>,
): (Int) -> Any? = { key(items[it]) }
