/*
 * Adapts a per-clip content-type function into index-based lookups over items.
 */
package com.daltaren.nvr.ui.recordings

private fun RangeDownloadItemContentType(
    contentType: (Clip) -> Any?,
    items: List<Clip>,
): (Int) -> Any? = { contentType(items[it]) }
