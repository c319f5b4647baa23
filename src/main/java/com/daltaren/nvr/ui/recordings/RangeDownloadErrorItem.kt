/*
 * Shows the current error text as one lazy-list item inside an ErrorBanner. When the changed flags
 * show nothing new and the composer is skipping, invoke keeps the previous output; otherwise it
 * reads error and draws the banner between optional trace events.
 */
package com.daltaren.nvr.ui.recordings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.daltaren.nvr.ui.common.ErrorBanner

// Error banner item of an older RangeDownloadScreen, in compiler-output form.
internal class RangeDownloadErrorItem(
    private val error: MutableState<String?>
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        val dirty = changed
        // Skipping leaves the banner as it was, so a new error value only shows after a
        // recomposition that gets past this check.
        if ((dirty and 0x11 xor 0x10) == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    479008009,
                    dirty,
                    -1,
                    "com.daltaren.nvr.ui.recordings.RangeDownloadScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RangeDownloadScreen.kt:247)"
                )
            }
            // error.value must be non-null while this item is composed; the !! throws a
            // NullPointerException if it is null at that moment.
            ErrorBanner(error.value!!, null, null, composer, 0, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
