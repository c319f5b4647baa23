/*
 * Shared building blocks for the screens: a loading spinner, an empty-state text, an error row
 * with optional retry, a borderless text field, outlined and card buttons, a pill selector, a
 * dropdown, a status dot, and the mapping from server status strings to palette colours. None of
 * them keeps its own state except the dropdown's open flag. Every value shown and every change
 * goes through the caller's parameters and callbacks.
 */
package com.daltaren.nvr.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.daltaren.nvr.ui.theme.Palette

/**
 * Fills the width with the same padding as EmptyState, so loading and empty content take similar
 * space.
 */
@Composable
fun LoadingBox(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

/** Campo de texto suave, sin línea inferior. */
@Composable
fun SoftField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    supporting: String? = null,
    placeholder: String? = null,
) {
    // The input is single-line. The placeholder and supporting slots get a lambda only when their
    // text is non-null, so a null leaves the slot out rather than showing an empty text.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        supportingText = supporting?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        shape = MaterialTheme.shapes.medium,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            focusedLabelColor = MaterialTheme.colorScheme.primary,
        ),
    )
}

/** Botón con borde, sin relleno. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(onClick = onClick, modifier = modifier, shape = MaterialTheme.shapes.extraLarge) {
        Text(text, color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
fun SectionLabel(text: String) {
    // Uppercases the text itself, so callers pass labels in normal case.
    Text(
        text.uppercase(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Píldoras de opción única: cada opción es (valor, texto). */
@Composable
fun <T> PillSelector(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // The outer row is clipped to a pill and padded by 4 dp, so the highlighted option's pill sits
    // inside it with a visible rim.
    Row(
        Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.surfaceContainerHighest).padding(4.dp),
    ) {
        // Selection is by equality with selected. If selected matches no option value, no pill is
        // highlighted; if several options share a value, each of them is highlighted.
        options.forEach { (value, label) ->
            val on = value == selected
            // clickable comes before padding, so the whole padded pill is the touch target.
            // Tapping the option that is already selected still calls onSelect.
            Text(
                label,
                Modifier.clip(CircleShape)
                    .background(if (on) MaterialTheme.colorScheme.primary else Color.Transparent)
                    .clickable { onSelect(value) }
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                color = if (on) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
fun StatusDot(color: Color) {
    // Clipping to a circle before drawing the background makes a round 9 dp dot.
    Box(Modifier.size(9.dp).clip(CircleShape).background(color))
}

/** Color de los estados que envía el servidor: ok, stale, down/error, disabled. */
fun statusColor(status: String): Color = when (status.lowercase()) {
    "ok" -> Palette.mint
    "stale" -> Palette.amber
    "down", "error" -> Palette.red
    else -> Palette.textLow
}

@Composable
fun EmptyState(text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Aviso de error; con [onRetry] ofrece «Reintentar». */
@Composable
fun ErrorBanner(message: String, modifier: Modifier = Modifier, onRetry: (() -> Unit)? = null) {
    // The message takes the remaining width through weight, so the retry button keeps its full
    // size at the end of the row.
    Row(
        modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.errorContainer).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
        if (onRetry != null) TextButton(onClick = onRetry) { Text("Reintentar") }
    }
}

/** Selector desplegable: muestra [label]; [header] titula el campo. */
@Composable
fun Dropdown(
    label: String,
    items: List<String>,
    onSelect: (String) -> Unit,
    header: String? = null,
    modifier: Modifier = Modifier,
) {
    // Only the menu's open flag lives here. The chosen value lives with the caller and comes back
    // in through label.
    var open by remember { mutableStateOf(false) }
    Column(modifier) {
        header?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Box {
            // The whole row opens the menu, and the menu anchors to the enclosing Box.
            Row(
                Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .clickable { open = true }.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, Modifier.weight(1f))
                Icon(Icons.Filled.ArrowDropDown, null)
            }
            // Dismissing by tapping outside closes the menu without calling onSelect.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Picking an item closes the menu first, then reports the item string. The label
                // only changes if the caller updates it.
                items.forEach { item ->
                    DropdownMenuItem(text = { Text(item) }, onClick = { open = false; onSelect(item) })
                }
            }
        }
    }
}

/** Tarjeta pulsable. */
@Composable
fun NeonCard(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Uses the clickable Card overload, so the whole card surface responds to onClick.
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) { content() }
}
