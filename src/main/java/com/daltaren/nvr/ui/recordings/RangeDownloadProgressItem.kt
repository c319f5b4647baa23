/*
 * Renders the status block of a range download. While clips are pending it shows a spinner and a
 * running counter; once they are settled it shows a summary. Below that comes a note naming the
 * save folder. The counts arrive as one Triple, read in done, failed, total order. The camera name
 * is read from shared mutable state, so a change to it recomposes the folder path.
 */
package com.daltaren.nvr.ui.recordings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/*
 * Item de progreso/estado mostrado mientras se descarga un rango.
 */
@Composable
private fun LazyItemScope.RangeDownloadProgressItem(
    prog: Triple<Int, Int, Int>,
    camState: MutableState<String>,
) {
    val (done, fail, total) = prog
    // Failures count as settled. With total 5, done 3 and fail 2, the item shows the final summary
    // even though only 3 succeeded. Using >= also treats a total of 0 as settled.
    val allSettled = done + fail >= total
    Column(
        Modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (!allSettled) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.primary,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            // The failed suffix is added only when fail is above zero. For example, done 4, fail 1
            // and total 6 gives "Descargando… 4/6 · 1 fallidos".
            val statusText = if (allSettled) {
                "Listo: $done descargados" + if (fail > 0) " · $fail fallidos" else ""
            } else {
                "Descargando… $done/$total" + if (fail > 0) " · $fail fallidos" else ""
            }
            Text(
                statusText,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "Se guardan en Descargas/ZosiNVR/${camState.value}/. Ábrelos desde Archivos o la Galería.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
