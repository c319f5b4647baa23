/*
 * Shows the range-search button as one lazy-list item. Its label comes from scanning, and its
 * click lambda is kept in the composition and rebuilt only when scope or container change. The
 * lambda captures the MutableState holders rather than their values, so each click reads the
 * current form fields. A click while scanning is true does nothing; otherwise it passes scope,
 * container and every form and result state to buscar.
 */
package com.daltaren.nvr.ui.recordings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.ui.common.GhostButton

import kotlinx.coroutines.CoroutineScope

// Search button item of an older RangeDownloadScreen, in compiler-output form.
internal class RangeDownloadSearchItem(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val scanning: MutableState<Boolean>,
    private val cam: MutableState<String>,
    private val fromDate: MutableState<String>,
    private val toDate: MutableState<String>,
    private val fromTime: MutableState<String>,
    private val toTime: MutableState<String>,
    private val error: MutableState<String?>,
    private val clips: MutableState<List<Clip>>,
    private val progress: MutableState<Triple<Int, Int, Int>>,
    private val downloadIds: MutableState<List<Long>>,
    private val dates: MutableState<List<String>>
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        val dirty = changed
        if ((dirty and 0x11 xor 0x10) == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -28851009,
                    dirty,
                    -1,
                    "com.daltaren.nvr.ui.recordings.RangeDownloadScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RangeDownloadScreen.kt:239)"
                )
            }
            // scanning.value is read during composition, so this item recomposes and swaps the
            // label whenever scanning flips.
            val label = if (scanning.value) "Buscando…" else "Buscar videos"
            // Click handler is remembered and only rebuilt when scope or container change
            composer.startReplaceGroup(612273894)
            // The non-short-circuit or runs both changedInstance calls on every pass, so both
            // stored instances are always compared and updated.
            val invalid = composer.changedInstance(scope) or composer.changedInstance(container)
            var onClick = composer.rememberedValue()
            if (invalid || onClick == Composer.Empty) {
                // The scanning check runs at click time, so a second tap during a running search
                // is ignored; for example, with scanning true, buscar is not called again.
                val search: () -> Unit = {
                    if (!scanning.value) buscar(
                        scope,
                        cam,
                        fromDate,
                        toDate,
                        fromTime,
                        toTime,
                        error,
                        scanning,
                        clips,
                        progress,
                        downloadIds,
                        container,
                        dates
                    )
                }
                composer.updateRememberedValue(search)
                onClick = search
            }
            // The remembered slot is untyped and is cast back to the click lambda stored above.
            @Suppress("UNCHECKED_CAST")
            val function = onClick as () -> Unit
            composer.endReplaceGroup()
            // The button shows the label chosen above and runs the cached lambda on click.
            GhostButton(
                label,
                function,
                Modifier.fillMaxWidth(),
                composer,
                384,
                0
            )
            // Ends the trace section opened at the start of invoke when tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
