/*
 * Shows a form that creates a camera when camId is null or edits an existing one otherwise. In
 * edit mode a LaunchedEffect keyed on camId loads the camera once from container.api and copies
 * its fields into local Compose state, showing any URL the server returned masked as blank. save()
 * runs a coroutine that sends a full CameraIn for a new camera or a JsonObject from buildPatch for
 * an edit. It then calls onDone on success or shows an error, and the busy flag disables the
 * button while the request runs.
 */
package com.daltaren.nvr.ui.cameras

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.data.Camera
import com.daltaren.nvr.data.CameraIn
import com.daltaren.nvr.ui.common.PillSelector
import com.daltaren.nvr.ui.common.SectionLabel
import com.daltaren.nvr.ui.common.SoftField
import com.daltaren.nvr.util.errorText
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import retrofit2.HttpException

// CameraEdit: alta de cámara o edición parcial (PATCH).

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraEditScreen(container: AppContainer, camId: Int?, host: String?, onDone: () -> Unit) {
    // save() launches its request in this scope, which is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // A null camId selects create mode: the name field is shown, createCamera is used and the
    // title reads "Nueva cámara".
    val isNew = camId == null

    // Campos (se llenan al cargar la cámara si es edición)
    var orig by remember { mutableStateOf<Camera?>(null) }
    var name by remember { mutableStateOf("") }
    var rtsp by remember { mutableStateOf(if (host != null) "rtsp://$host:554/video1" else "") }
    var sub by remember { mutableStateOf(if (host != null) "rtsp://$host:554/video2" else "") }
    // Set only when an existing camera loads; it tells buildPatch whether a blank sub field means
    // keep (it came masked) or clear.
    var subWasMasked by remember { mutableStateOf(false) }
    var mac by remember { mutableStateOf("") }
    var enabled by remember { mutableStateOf(true) }
    var recording by remember { mutableStateOf(true) }
    var audio by remember { mutableStateOf(true) }     // ON por defecto
    var motion by remember { mutableStateOf(false) }
    // Values are "main" or "sub", matching the PillSelector options below.
    var liveQ by remember { mutableStateOf("main") }
    var recQ by remember { mutableStateOf("main") }
    // Kept as text for the field; parsed on save with toIntOrNull, falling back to 5.
    var retention by remember { mutableStateOf("5") }
    var tg by remember { mutableStateOf(false) }
    // Hours are text here; blank or non-numeric input becomes null when saved.
    var tgFrom by remember { mutableStateOf("") }
    var tgTo by remember { mutableStateOf("") }

    var error by remember { mutableStateOf<String?>(null) }
    // True from the start of save() until the request ends; it disables the button and changes its
    // label.
    var busy by remember { mutableStateOf(false) }

    // Cargar datos si es edición.
    LaunchedEffect(camId) {
        // Create mode has nothing to load.
        if (camId == null) return@LaunchedEffect
        try {
            val c = container.api.camera(camId)
            orig = c
            name = c.name
            // A masked URL is shown as empty so the mask is never edited or resent; buildPatch
            // then leaves rtsp_url unchanged.
            rtsp = if (masked(c.rtsp_url)) "" else (c.rtsp_url ?: "")
            subWasMasked = masked(c.sub_rtsp_url)
            sub = if (subWasMasked) "" else (c.sub_rtsp_url ?: "")
            mac = c.mac_address ?: ""
            enabled = c.enabled; recording = c.recording_enabled
            audio = c.audio_enabled; motion = c.motion_detection_enabled
            liveQ = c.live_quality; recQ = c.recording_quality
            retention = c.retention_days.toString()
            tg = c.telegram_enabled
            tgFrom = c.telegram_hour_from?.toString() ?: ""
            // Null hours become blank fields.
            tgTo = c.telegram_hour_to?.toString() ?: ""
        } catch (e: Throwable) { error = errorText(e) }
    }

    // Clears the previous error and marks busy before launching; onDone runs only after the
    // request succeeds.
    fun save() {
        busy = true; error = null
        scope.launch {
            try {
                if (isNew) {
                    // The name is trimmed and lowercased, e.g. " Patio " becomes "patio"; blank
                    // sub and MAC are sent as null, and retention falls back to 5.
                    container.api.createCamera(CameraIn(
                        name = name.trim().lowercase(), rtsp_url = rtsp.trim(),
                        sub_rtsp_url = sub.trim().ifBlank { null },
                        mac_address = mac.trim().ifBlank { null },
                        enabled = enabled, recording_enabled = recording,
                        live_quality = liveQ, recording_quality = recQ, audio_enabled = audio,
                        retention_days = retention.toIntOrNull() ?: 5,
                        motion_detection_enabled = motion,
                        telegram_enabled = tg,
                        telegram_hour_from = tgFrom.toIntOrNull(), telegram_hour_to = tgTo.toIntOrNull(),
                    ))
                } else {
                    // camId is non-null here because isNew is false. The name is not part of the
                    // patch, so it cannot change on edit.
                    container.api.patchCamera(camId!!, buildPatch(rtsp, sub, subWasMasked, mac, enabled, recording, audio, motion, liveQ, recQ, retention, tg, tgFrom, tgTo))
                }
                onDone()
            } catch (e: HttpException) {
                // HTTP failures show the status code; a 422 adds a hint, giving "Error 422: revisa
                // los datos (¿sub sin URL?)".
                error = "Error ${e.code()}" + if (e.code() == 422) ": revisa los datos (¿sub sin URL?)" else ""
            } catch (e: Throwable) { error = errorText(e) }
            // Reached after success or after either catch, which re-enables the button.
            busy = false
        }
    }

    // The back arrow calls onDone directly, so unsaved edits are dropped.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(if (isNew) "Nueva cámara" else orig?.name ?: "Editar cámara", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onDone) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The name can be entered only when creating.
            if (isNew) {
                SoftField(name, { name = it }, "Nombre (a-z, 0-9, _ , -)", Modifier.fillMaxWidth(),
                    supporting = "Solo minúsculas, sin espacios")
            }
            // In edit mode a blank URL is left out of the patch, so the stored one stays.
            SoftField(rtsp, { rtsp = it }, if (isNew) "URL RTSP principal" else "URL RTSP (vacío = no cambiar)", Modifier.fillMaxWidth())
            // The label follows subWasMasked because buildPatch handles a blank sub differently:
            // it is kept if it came masked and cleared otherwise.
            SoftField(sub, { sub = it },
                if (subWasMasked) "URL sub (vacío = no cambiar)" else "URL sub-stream (opcional)", Modifier.fillMaxWidth())
            SoftField(mac, { mac = it }, "MAC (opcional)", Modifier.fillMaxWidth())

            SwitchRow("Cámara activa", enabled) { enabled = it }
            SwitchRow("Grabar", recording) { recording = it }
            SwitchRow("Audio", audio) { audio = it }
            SwitchRow("Detección de movimiento", motion) { motion = it }

            SectionLabel("Calidad")
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column {
                    Text("Vivo", style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(4.dp))
                    // Pairs are (value, label); the chosen value goes straight into liveQ.
                    PillSelector(listOf("main" to "main", "sub" to "sub"), liveQ, { liveQ = it })
                }
                Column {
                    Text("Grabación", style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(4.dp))
                    PillSelector(listOf("main" to "main", "sub" to "sub"), recQ, { recQ = it })
                }
            }

            // The number keyboard only hints at the input; non-numeric text still reaches save,
            // where it becomes 5.
            SoftField(retention, { retention = it }, "Retención (días)", Modifier.fillMaxWidth(),
                keyboardType = KeyboardType.Number)

            SectionLabel("Telegram")
            SwitchRow("Avisar por Telegram", tg) { tg = it }
            // The hour fields show only with Telegram on, but their values are saved either way.
            if (tg) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    SoftField(tgFrom, { tgFrom = it }, "Desde (0-23)", Modifier.weight(1f), keyboardType = KeyboardType.Number)
                    SoftField(tgTo, { tgTo = it }, "Hasta (0-23)", Modifier.weight(1f), keyboardType = KeyboardType.Number)
                }
                // The hint describes a range such as 18–9 wrapping past midnight; this screen only
                // sends the two numbers.
                Text("Vacío = avisa a toda hora. Ej.: 18–9 = de 6pm a 9am.", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // Holds the last load or save failure until the next save clears it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Create mode also needs a name and a main URL; edit mode only waits for busy to
            // clear.
            Button(
                onClick = { save() }, enabled = !busy && (!isNew || (name.isNotBlank() && rtsp.isNotBlank())),
                shape = MaterialTheme.shapes.extraLarge, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text(if (busy) "Guardando…" else "Guardar", fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(20.dp))
        }
    }
}

private fun masked(url: String?) = url != null && url.contains("***")

/**
 * Places the label on the left, filling the free width, and the switch on the right; onChange
 * receives the new checked value.
 */
@Composable
private fun SwitchRow(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = value, onCheckedChange = onChange)
    }
}

/** Construye el PATCH: los campos generales siempre; rtsp_url y sub_rtsp_url solo
 *  si traen valor y no están enmascarados. */
private fun buildPatch(
    rtsp: String, sub: String, subWasMasked: Boolean, mac: String,
    enabled: Boolean, recording: Boolean, audio: Boolean, motion: Boolean,
    liveQ: String, recQ: String, retention: String, tg: Boolean,
    tgFrom: String, tgTo: String,
): JsonObject = buildJsonObject {
    // Flags, qualities, retention and Telegram settings are always sent, so every edit overwrites
    // them with the form values.
    put("enabled", JsonPrimitive(enabled))
    put("recording_enabled", JsonPrimitive(recording))
    put("audio_enabled", JsonPrimitive(audio))
    put("motion_detection_enabled", JsonPrimitive(motion))
    put("live_quality", JsonPrimitive(liveQ))
    put("recording_quality", JsonPrimitive(recQ))
    // Unparseable retention, e.g. "" or "abc", is sent as 5.
    put("retention_days", JsonPrimitive(retention.toIntOrNull() ?: 5))
    put("telegram_enabled", JsonPrimitive(tg))
    // Blank hours are sent as an explicit JSON null rather than left out, so they clear the stored
    // hours.
    put("telegram_hour_from", tgFrom.toIntOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
    put("telegram_hour_to", tgTo.toIntOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
    // The MAC is trimmed; a blank one sends null, which clears the stored MAC.
    put("mac_address", mac.trim().ifBlank { null }?.let { JsonPrimitive(it) } ?: JsonNull)
    // URLs solo si no están vacías ni enmascaradas.
    if (rtsp.isNotBlank() && !rtsp.contains("***")) put("rtsp_url", JsonPrimitive(rtsp.trim()))
    // Sub has three cases: new text sets it; blank after a masked load leaves the key out and
    // keeps the stored URL; blank otherwise sends null to clear it.
    if (sub.isNotBlank() && !sub.contains("***")) put("sub_rtsp_url", JsonPrimitive(sub.trim()))
    else if (!subWasMasked) put("sub_rtsp_url", JsonNull)   // sub vacío: se borra, salvo que viniera enmascarado
}
