/*
 * Builds the row renderer that a lazy list calls for each index, showing a clip's label, date and
 * formatted size on one line.
 */
package com.daltaren.nvr.ui.recordings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltaren.nvr.util.TimeFmt

/**
 * Returns a lambda that reads items[i] directly, so every index the lazy list passes in must lie
 * within the bounds of this list.
 */
private fun RangeDownloadItemContent(
    items: List<Clip>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val c = items[i]
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(c.label, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        // This weighted spacer takes all the leftover width. That keeps the label at the left and
        // pushes the date and size to the right edge, with a fixed 8 dp gap between those two.
        Spacer(Modifier.weight(1f))
        Text(c.date, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(8.dp))
        Text(TimeFmt.bytes(c.sizeBytes), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
