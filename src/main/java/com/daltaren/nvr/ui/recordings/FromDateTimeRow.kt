/*
 * Returns a lazy-item lambda that edits the range start: a date chosen from `dates` and a time
 * typed as text. Each control writes straight back into the `MutableState` it was given.
 */
package com.daltaren.nvr.ui.recordings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltaren.nvr.ui.common.Dropdown
import com.daltaren.nvr.ui.common.SectionLabel
import com.daltaren.nvr.ui.common.SoftField

/** "From" row: date dropdown + time text field. */
internal fun FromDateTimeRow(
    fromDate: MutableState<String?>,
    dates: MutableState<List<String>>,
    fromTime: MutableState<String>,
): @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Desde")
    Spacer(Modifier.height(4.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The weights 1.4 and 1 give the date about 58% of the row's width after the 8dp gap, and
        // the time about 42%. The button shows "—" until a date is picked. `remember` has no keys,
        // so the first lambda stays and keeps writing to the `fromDate` object captured then.
        Dropdown(
            label = fromDate.value ?: "—",
            items = dates.value,
            onSelect = remember { { it: String -> fromDate.value = it } },
            header = "Fecha",
            modifier = Modifier.weight(1.4f),
        )
        // The typed text is stored as entered. "HH:MM" is only a placeholder hint, and nothing
        // here checks the format.
        SoftField(
            value = fromTime.value,
            onValueChange = remember { { it: String -> fromTime.value = it } },
            label = "Hora",
            placeholder = "HH:MM",
            modifier = Modifier.weight(1f),
        )
    }
}
