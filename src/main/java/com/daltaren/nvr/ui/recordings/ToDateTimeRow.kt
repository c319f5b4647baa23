/*
 * Returns a lazy-item lambda for the range end that mirrors the start row. It uses the same
 * `dates` list as the choices, and each control writes into `toDate` or `toTime`.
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

/** "To" row: date dropdown + time text field. */
internal fun ToDateTimeRow(
    toDate: MutableState<String?>,
    dates: MutableState<List<String>>,
    toTime: MutableState<String>,
): @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Hasta")
    Spacer(Modifier.height(4.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With weights 1.4 to 1, the date takes about 58% of the width left after the 8dp gap. The
        // button shows "—" while `toDate` is null. The keyless `remember` keeps writing to the
        // state object seen at first composition.
        Dropdown(
            label = toDate.value ?: "—",
            items = dates.value,
            onSelect = remember { { it: String -> toDate.value = it } },
            header = "Fecha",
            modifier = Modifier.weight(1.4f),
        )
        // Whatever is typed goes into `toTime` unchanged. "HH:MM" is only a placeholder and is not
        // enforced here.
        SoftField(
            value = toTime.value,
            onValueChange = remember { { it: String -> toTime.value = it } },
            label = "Hora",
            placeholder = "HH:MM",
            modifier = Modifier.weight(1f),
        )
    }
}
