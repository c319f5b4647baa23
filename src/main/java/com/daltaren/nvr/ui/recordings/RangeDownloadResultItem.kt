/*
 * Shows the result of a range search as one lazy-list item. If found is empty, it shows an
 * empty-state message. Otherwise it builds a column layout node by hand holding a count-and-size
 * title, a spacer and a full-width download button. The button's click lambda is kept in the
 * composition and rebuilt only when container or dm change. That lambda passes container, dm and
 * the shared cam, clips and downloadIds states to descargar, and never passes found or total,
 * which only feed the two texts.
 */
package com.daltaren.nvr.ui.recordings

import android.app.DownloadManager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.ui.common.EmptyState
import com.daltaren.nvr.ui.common.GhostButton
import com.daltaren.nvr.util.TimeFmt

// Result summary item of an older RangeDownloadScreen, in compiler-output form.
internal class RangeDownloadResultItem(
    private val found: List<Clip>,
    private val total: Long,
    private val container: AppContainer,
    private val dm: DownloadManager,
    private val cam: MutableState<String>,
    private val clips: MutableState<List<Clip>>,
    private val downloadIds: MutableState<List<Long>>
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        val dirty = changed
        if ((dirty and 0x11 xor 0x10) == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -856365720,
                    dirty,
                    -1,
                    "com.daltaren.nvr.ui.recordings.RangeDownloadScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RangeDownloadScreen.kt:251)"
                )
            }
            // Each branch has its own replace-group key, so going from empty to non-empty replaces
            // the subtree instead of reusing the other branch's slots.
            if (found.isEmpty()) {
                composer.startReplaceGroup(1800924030)
                EmptyState("No hay videos en ese rango.", null, composer, 6, 2)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1801037614)
                // Column layout node holding the summary, a spacer and the download button
                sourceInformationMarkerStart(
                    composer,
                    -483455358,
                    "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo"
                )
                // The plain Modifier gives the column no size, padding or other behaviour of its
                // own.
                val modifier: Modifier = Modifier
                val measurePolicy: MeasurePolicy =
                    columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                sourceInformationMarkerStart(
                    composer,
                    -1323940314,
                    "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
                )
                // The key hash, the composition locals and the materialized modifier are read
                // before the node is started, because the Updater writes them onto the node below.
                val compositeKeyHash = composer.compositeKeyHash
                val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
                val materialized = composer.materializeModifier(modifier)
                val constructor = ComposeUiNode.Constructor
                sourceInformationMarkerStart(
                    composer,
                    -692256719,
                    "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
                )
                if (composer.applier !is Applier<*>) {
                    invalidApplier()
                }
                composer.startReusableNode()
                // On first composition a new layout node is built with ComposeUiNode.Constructor;
                // on later passes the existing node is reused and only updated.
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                // Each set writes its value to the node only when the node is new or the value
                // differs from the one stored last time, so unchanged recompositions leave the
                // node alone.
                val updater = Updater<ComposeUiNode>(composer)
                updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                updater.set(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
                updater.set(materialized, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
                val titleMedium: TextStyle = MaterialTheme.typography.titleMedium
                // Worked example: with 3 clips in found, the title reads "3 videos · " followed by
                // whatever TimeFmt.bytes returns for total.
                Text(
                    found.size.toString() + " videos · " + TimeFmt.bytes(total),
                    null,
                    0L,
                    0L,
                    null,
                    FontWeight.SemiBold,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    titleMedium,
                    composer,
                    196608,
                    0,
                    65502
                )
                Spacer(Modifier.height(Dp(8f)), composer, 6)
                // With 3 clips, the label is "Descargar 3 (" plus TimeFmt.bytes(total) plus ")",
                // so the title and the button show the same size text.
                val downloadLabel = "Descargar " + found.size + " (" + TimeFmt.bytes(total) + ")"
                composer.startReplaceGroup(512311033)
                // Only container and dm are compared. cam, clips and downloadIds are state
                // holders, so the cached lambda reads their current values when clicked and needs
                // no rebuild when they change.
                val invalid = composer.changedInstance(container) or composer.changedInstance(dm)
                var onDownload = composer.rememberedValue()
                // Composer.Empty means no value has been stored in this slot yet, which is the
                // case on the first composition.
                if (invalid || onDownload == Composer.Empty) {
                    val download: () -> Unit = download@{
                        descargar(container, cam, clips, dm, downloadIds)
                        return@download Unit
                    }
                    composer.updateRememberedValue(download)
                    onDownload = download
                }
                // The remembered slot is untyped, so it is cast back to the lambda type stored
                // above.
                @Suppress("UNCHECKED_CAST")
                val function = onDownload as () -> Unit
                composer.endReplaceGroup()
                GhostButton(
                    downloadLabel,
                    function,
                    Modifier.fillMaxWidth(),
                    composer,
                    384,
                    0
                )
                // These end calls close the four source markers and the node in reverse order of
                // opening: the column content marker, the layout node, then the
                // ReusableComposeNode, Layout and Column markers. Removing or reordering one would
                // unbalance the groups.
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                // Closes the non-empty branch's replace group opened before the column.
                composer.endReplaceGroup()
            }
            // Closes the trace section only if tracing is still active, matching the start above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
