/*
 * Edits the server's settings from a schema that comes with their values. A retry-keyed
 * LaunchedEffect loads both. The schema is grouped into labelled sections of SettingField rows
 * that write into a local values map. Guardar sends the whole map with putSettings and replaces it
 * with the values the server returns. A load failure before any data shows a retry banner; later
 * failures show as red text above the button, with HTTP errors reduced to their status code and
 * the server's detail.
 */
package com.daltaren.nvr.ui.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.data.SettingMeta
import com.daltaren.nvr.data.SettingsResponse
import com.daltaren.nvr.ui.common.ErrorBanner
import com.daltaren.nvr.ui.common.LoadingBox
import com.daltaren.nvr.ui.common.SectionLabel
import com.daltaren.nvr.ui.common.SoftField
import com.daltaren.nvr.util.errorText
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import retrofit2.HttpException

// ---------------------------------------------------------------- settings

/** Ajustes del servidor: el esquema agrupado, editado y guardado con putSettings. */
@Composable
fun SettingsFormTab(container: AppContainer) {
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<SettingsResponse?>(null) }
    // Edited values, key → JSON value of the same JSON type as the server's.
    var values by remember { mutableStateOf<Map<String, JsonElement>>(emptyMap()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Confirmation text after a successful save; it is cleared when the next save starts.
    var msg by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableStateOf(0) }

    LaunchedEffect(retry) {
        // data is not cleared here, so a failed reload keeps showing the last loaded form.
        error = null
        runCatching { container.api.settings() }
            .onSuccess { data = it; values = it.values }
            .onFailure { error = it.errorText() }
    }

    val d = data
    when {
        // The retry banner only appears while no settings have ever loaded. Once data exists,
        // errors go to the red text line near the button.
        error != null && d == null -> Box(Modifier.padding(12.dp)) { ErrorBanner(error!!) { retry++ } }
        d == null -> LoadingBox()
        else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // groupBy keeps groups in the order their first setting appears in the schema. A group
            // key missing from groups is shown as the key itself.
            d.schema.groupBy { it.group }.forEach { (group, metas) ->
                SectionLabel(d.groups[group] ?: group)
                // Each edit copies the map with the new entry. The new map instance triggers
                // recomposition, and unsaved edits live only in this state.
                metas.forEach { m ->
                    SettingField(m, values[m.key]) { values = values + (m.key to it) }
                }
            }
            msg?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    error = null; msg = null
                    scope.launch {
                        try {
                            // The server's answer replaces the local map, so the form then shows
                            // the values exactly as the server returned them.
                            values = container.api.putSettings(JsonObject(values)).values
                            msg = "✓ Guardado"
                        } catch (e: HttpException) {
                            // The server names the refused setting in its "detail".
                            val detail = runCatching {
                                // The runCatching yields null when the body is empty, is not JSON
                                // or is not an object, or when it has no detail. The message is
                                // then just the status code, e.g. "Error 400". A detail that is
                                // not a primitive is shown as its JSON text.
                                container.provider.json.parseToJsonElement(e.response()?.errorBody()?.string() ?: "")
                                    .jsonObject["detail"]?.let { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() }
                            }.getOrNull()
                            error = "Error ${e.code()}" + (detail?.let { ": $it" } ?: "")
                        } catch (e: Throwable) { error = e.errorText() }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = MaterialTheme.shapes.extraLarge,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            ) { Text("Guardar") }
        }
    }
}

/** A Switch for booleans, a text field for the rest; the value keeps its JSON type. */
@Composable
private fun SettingField(meta: SettingMeta, value: JsonElement?, onChange: (JsonElement) -> Unit) {
    // A missing or non-primitive value becomes null, which gives an unchecked switch or an empty
    // field.
    val p = value as? JsonPrimitive
    // The schema type is enough, but an unquoted JSON boolean value also makes a switch even when
    // the type says otherwise.
    val isBool = meta.type == "bool" || (p != null && !p.isString && p.booleanOrNull != null)
    // Booleans are excluded first. Besides int and float types, an unquoted numeric value counts
    // as a number whatever its schema type.
    val isNumber = !isBool && (meta.type == "int" || meta.type == "float" || (p != null && !p.isString && p.doubleOrNull != null))
    if (isBool) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(meta.label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // The switch always writes a JSON boolean, so the value keeps its type on save.
            Switch(checked = p?.booleanOrNull ?: false, onCheckedChange = { onChange(JsonPrimitive(it)) })
        }
    } else {
        // Numeric fields try a whole number, then a decimal, then fall back to a string: "12" →
        // 12, "1.5" → 1.5, "1,5" → "1,5". Text fields always store a string.
        SoftField(
            p?.contentOrNull ?: "",
            { t ->
                onChange(if (isNumber) t.toLongOrNull()?.let(::JsonPrimitive) ?: t.toDoubleOrNull()?.let(::JsonPrimitive) ?: JsonPrimitive(t)
                         else JsonPrimitive(t))
            },
            meta.label, Modifier.fillMaxWidth(),
            keyboardType = if (isNumber) KeyboardType.Number else KeyboardType.Text,
        )
    }
}
