/*
 * Orders clips by ascending start time, putting the earliest recording first.
 */
package com.daltaren.nvr.ui.recordings

private class RangeDownloadStartOrder : Comparator<Clip> {
    override fun compare(a: Clip, b: Clip) = compareValues(a.startMs, b.startMs)
}
