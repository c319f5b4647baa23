/*
 * Shows a screen for downloading a camera's recordings between a start date and time and an end
 * date and time. Cameras load once, and choosing a camera loads the dates that have recordings.
 * buscar() then walks those days, keeps every segment whose start and duration cross the chosen
 * window, and sorts the kept segments into clips. descargar() queues each clip with the system
 * DownloadManager and stores the returned ids in activas. Changing activas restarts a polling
 * effect, which writes (successful, failed, total) into status for the progress card.
 */
package com.daltaren.nvr.ui.recordings

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.data.Camera
import com.daltaren.nvr.ui.theme.AccentOrange
import com.daltaren.nvr.ui.theme.CardBg
import com.daltaren.nvr.ui.theme.DeepBg
import com.daltaren.nvr.ui.theme.Gray
import com.daltaren.nvr.ui.theme.Palette
import com.daltaren.nvr.ui.common.Dropdown
import com.daltaren.nvr.util.RangeCalc
import com.daltaren.nvr.util.TimeFmt
import com.daltaren.nvr.util.errorText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Descarga de grabaciones por rango de FECHA y HORA.
 * Elige CÁMARA, FECHA DESDE/HASTA (de /dates) y HORA DESDE/HASTA → escanea los
 * segmentos de cada día del rango; cada segmento se juzga por su propia hora de
 * inicio (sacada del nombre del archivo) → lista los minutos que solapan el rango
 * y los descarga con DownloadManager (MP4 directo).
 */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RangeDownloadScreen(container: AppContainer, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val dm = remember { ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager }

    // Null means the camera list has not loaded yet, so the dropdown shows no items.
    var cams by remember { mutableStateOf<List<Camera>?>(null) }
    var cam by remember { mutableStateOf<String?>(null) }
    var dates by remember { mutableStateOf<List<String>>(emptyList()) }
    // Both date bounds stay null until dates arrive, which keeps the search button disabled.
    var desde by remember { mutableStateOf<String?>(null) }      // calendario
    var hasta by remember { mutableStateOf<String?>(null) }
    // The defaults cover the whole day: 00:00 to 23:59.
    var hDesde by remember { mutableStateOf("00:00") }            // horas
    var hHasta by remember { mutableStateOf("23:59") }
    var error by remember { mutableStateOf<String?>(null) }
    var cargando by remember { mutableStateOf(false) }
    var clips by remember { mutableStateOf<List<Clip>?>(null) }
    // These are the DownloadManager ids from the last descargar() call; any new value restarts the
    // polling effect.
    var activas by remember { mutableStateOf<List<Long>>(emptyList()) }
    // Holds (successful, failed, total) from pollDownloads; null hides the progress card.
    var status by remember { mutableStateOf<Triple<Int, Int, Int>?>(null) }

    // Cámaras, una sola vez.
    LaunchedEffect(Unit) {
        try {
            val cs = container.api.cameras()
            cams = cs
            // This only fills an empty selection, so a camera the user already picked is kept.
            if (cam == null) cam = cs.firstOrNull()?.name
        } catch (e: Throwable) { error = errorText(e) }
    }
    // Al cambiar de CÁMARA → limpia la lista y carga las fechas con grabación.
    LaunchedEffect(cam) {
        // With no camera there is nothing to load.
        val c = cam ?: return@LaunchedEffect
        // Old clips, progress and errors belong to the previous camera, so they are cleared before
        // the new dates arrive.
        clips = null; status = null; error = null
        try {
            // Sorting the date strings as text lets lastOrNull() below pick the last one in that
            // order.
            val d = container.api.dates(c).sorted()
            dates = d
            // Both bounds default to the same last date, so the first search covers one day.
            desde = d.lastOrNull(); hasta = d.lastOrNull()   // por defecto el último día
        } catch (e: Throwable) { dates = emptyList(); error = errorText(e) }
    }

    // Sondeo del progreso de descargas activas.
    LaunchedEffect(activas) {
        // Nothing is queued, so the effect ends and status stays as it was.
        if (activas.isEmpty()) return@LaunchedEffect
        while (true) {
            val st = pollDownloads(dm, activas); status = st
            // Finished means every enqueued id is either successful or failed; an id that has
            // vanished from the query counts as failed, one still pending keeps polling alive. If
            // enqueue threw for some clips, activas holds fewer ids, so the total is the count
            // actually queued, not the clip count.
            if (st.first + st.second >= st.third) break
            // The queue is polled about every 1.2 s until everything has ended. Assigning a new
            // activas cancels this loop.
            delay(1200)
        }
    }

    fun buscar() {
        // The function returns silently when a camera or either date is missing; the button's
        // enabled rule normally prevents this.
        val c = cam ?: return
        val f1 = desde ?: return; val f2 = hasta ?: return   // rango de FECHAS
        // parseHm must give an (hour, minute) pair. Null means the text was not usable.
        val hd = RangeCalc.parseHm(hDesde); val hh = RangeCalc.parseHm(hHasta)
        if (hd == null || hh == null) { error = "Hora inválida (usa HH:MM)"; return }
        // Ventana epoch exacta del rango (para CRUZAR la duración del clip).
        val s = RangeCalc.localMs(minOf(f1, f2), hd.first, hd.second, 0)
        val e = RangeCalc.localMs(maxOf(f1, f2), hh.first, hh.second, 59)
        if (s == null || e == null) { error = "Fecha inválida"; return }
        // Clearing activas cancels any running poll, and status is reset so an old progress card
        // disappears.
        error = null; cargando = true; clips = null; status = null; activas = emptyList()
        scope.launch {
            try {
                // Escanea todos los días del rango. Conserva un segmento si su
                // ventana (hora de inicio por nombre + duración) cruza el rango.
                val out = mutableListOf<Clip>()
                // Each day's segments are requested in turn. An exception on any day skips the
                // whole assignment, and the error is shown instead.
                for (d in RangeCalc.datesInRange(dates, f1, f2)) {
                    for (seg in container.api.segments(c, d)) {
                        // A segment whose start time cannot be derived from its file name is
                        // skipped.
                        val st = RangeCalc.segmentStartMs(d, seg.file) ?: continue
                        if (RangeCalc.overlaps(st, seg.duration_seconds, s, e))
                            // The label comes from the file name, so a file named 12-05.mp4 would
                            // read 12:05.
                            out.add(Clip(d, seg.file, seg.file.removeSuffix(".mp4").replace("-", ":"),
                                seg.size_bytes, st))
                    }
                }
                // Days are scanned one after another, but the order of segments within a day comes
                // from the API. Sorting by startMs gives chronological rows.
                if (out.size > 1) out.sortBy { it.startMs }
                // Clips of a camera that is no longer selected are dropped: descargar() names the
                // selected one.
                if (cam == c) clips = out
            } catch (e: Throwable) { error = errorText(e) }
            // This runs after both success and failure, so the search button is always enabled
            // again.
            cargando = false
        }
    }

    fun descargar() {
        // The list and camera are read at click time. Clips always come from the camera that was
        // selected when the search finished.
        val c = cam ?: return; val list = clips ?: return
        if (list.isEmpty()) return
        // DownloadManager fetches with its own HTTP stack, so the session cookie from the app's
        // jar has to be copied onto every request.
        val cookie = container.provider.cookieJar.rawHeader()
        val ids = mutableListOf<Long>()
        for (clip in list) {
            val url = container.urls.recording(c, clip.date, clip.file)
            // The destination path nests camera and date, so files with the same name on different
            // days do not overwrite each other.
            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle("$c · ${clip.date} · ${clip.label}")
                .setDescription("Zosi NVR")
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, "ZosiNVR/$c/${clip.date}/${clip.file}")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true).setAllowedOverRoaming(true)
            if (cookie != null) req.addRequestHeader("Cookie", cookie)
            // A clip whose enqueue throws is skipped, so ids can be shorter than list. Polling
            // then counts only what was queued.
            runCatching { ids.add(dm.enqueue(req)) }
        }
        // If every enqueue failed, ids is empty and the polling effect returns at once.
        activas = ids
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("Descargar grabaciones", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        }
    ) { pad ->
        val listaClips = clips; val prog = status
        // Tamaño total de los minutos encontrados.
        val total = listaClips?.sumOf { it.sizeBytes ?: 0L } ?: 0L
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // This is the static explanation shown above the controls.
            item {
                Text(
                    "Elige cámara, día y rango horario. Se descargan los minutos que " +
                        "solapan con el rango, guardados en Downloads como MP4. Trabaja en " +
                        "SEGUNDO PLANO, no molesta en la cámara en vivo.",
                    color = Gray, fontSize = 13.sp, lineHeight = 18.sp
                )
            }

            // Choosing a camera changes cam, which triggers the dates effect and clears the
            // previous results.
            item {
                Dropdown(label = cam ?: "Elegir cámara", items = cams?.map { it.name } ?: emptyList(),
                    onSelect = { cam = it }, header = "Cámara", modifier = Modifier.fillMaxWidth())
            }

            // The empty-recordings note is shown only when there is no error, so a failed dates
            // load shows just the error line.
            if (dates.isEmpty()) {
                if (error == null) item { Text("Esta cámara aún no tiene grabaciones.", color = Gray, fontSize = 13.sp) }
            } else {
                // RANGO: fecha (del calendario) y hora DESDE / HASTA.
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The choices are limited to dates that returned recordings. The time
                        // fields stay free text and are checked only in buscar().
                        Dropdown(desde ?: "—", dates, { desde = it }, "Desde (fecha)", Modifier.fillMaxWidth())
                        OutlinedTextField(value = hDesde, onValueChange = { hDesde = it },
                            label = { Text("Desde (hora HH:MM)") }, singleLine = true,
                            modifier = Modifier.fillMaxWidth())
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Dropdown(hasta ?: "—", dates, { hasta = it }, "Hasta (fecha)", Modifier.fillMaxWidth())
                        OutlinedTextField(value = hHasta, onValueChange = { hHasta = it },
                            label = { Text("Hasta (hora HH:MM)") }, singleLine = true,
                            modifier = Modifier.fillMaxWidth())
                    }
                }
                item {
                    // Searching needs both dates. It is blocked while a scan runs, so two scans
                    // cannot race to write clips.
                    Button(
                        onClick = { buscar() }, enabled = desde != null && hasta != null && !cargando,
                        colors = ButtonDefaults.buttonColors(containerColor = AccentOrange,
                            contentColor = Color.Black, disabledContainerColor = CardBg,
                            disabledContentColor = Gray),
                        shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()
                    ) {
                        // The spinner appears inside the button only during a scan.
                        if (cargando) CircularProgressIndicator(
                            modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.Black)
                        Spacer(Modifier.width(8.dp))
                        Text("Buscar minutos del rango", fontWeight = FontWeight.Bold, maxLines = 1)
                    }
                }
            }

            // Errors from cameras, dates, the search checks or the scan share this single line.
            if (error != null) item { Text(error ?: "", color = Palette.red, fontSize = 12.sp) }

            // An empty list still shows the header with 0 minutes, which tells the user the search
            // ran but found nothing.
            if (listaClips != null) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("${listaClips.size} minutos en el rango · ${TimeFmt.bytes(total)}", color = Color.White,
                            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Button(
                            onClick = { descargar() }, enabled = listaClips.isNotEmpty(),
                            colors = ButtonDefaults.buttonColors(containerColor = AccentOrange,
                                contentColor = Color.Black, disabledContainerColor = CardBg,
                                disabledContentColor = Gray), shape = RoundedCornerShape(10.dp)
                        ) {
                            Icon(Icons.Filled.Download, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp)); Text("Descargar", fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // Una fila por minuto del rango.
                items(listaClips) { clip ->
                    Surface(modifier = Modifier.fillMaxWidth(), color = CardBg, shape = RoundedCornerShape(10.dp)) {
                        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(clip.date, color = AccentOrange, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                Text(clip.label, color = Color.White, fontSize = 12.sp)
                            }
                            // TimeFmt.bytes receives the clip's nullable size directly.
                            Text(TimeFmt.bytes(clip.sizeBytes), color = Gray, fontSize = 12.sp)
                            Spacer(Modifier.width(10.dp))
                            Icon(Icons.Filled.SmartDisplay, "Bajar", tint = Gray)
                        }
                    }
                }
            }

            // prog is a snapshot of status taken at the top of the Scaffold content.
            if (prog != null) {
                item {
                    // Finished means successful plus failed. Example: (7, 1, 10) shows 8 / 10 with
                    // one error.
                    val (ok, err, tot) = prog; val hecho = ok + err
                    Surface(modifier = Modifier.fillMaxWidth(), color = CardBg, shape = RoundedCornerShape(12.dp)) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text("Descargando en segundo plano…", color = Color.White, fontWeight = FontWeight.Bold)
                            Text(
                                "$hecho / $tot   ·   $ok completados" +
                                    (if (err > 0) "   ·   $err con error" else "") +
                                    "   ·   carpeta ZosiNVR/${cam.orEmpty()}/",
                                color = Gray, fontSize = 12.sp
                            )
                            Spacer(Modifier.height(6.dp))
                            // The bar shows the finished fraction, for example 8 / 10 = 0.8. A
                            // total of 0 gives an empty bar instead of dividing by zero.
                            LinearProgressIndicator(
                                progress = { if (tot > 0) hecho.toFloat() / tot else 0f },
                                modifier = Modifier.fillMaxWidth(), color = AccentOrange, trackColor = DeepBg)
                        }
                    }
                }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/** Progreso (completados, error, total) de las descargas activas. */
private fun pollDownloads(dm: DownloadManager, ids: List<Long>): Triple<Int, Int, Int> {
    // With no ids there is nothing to query, so all three counts are zero.
    if (ids.isEmpty()) return Triple(0, 0, 0)
    var ok = 0; var err = 0
    // If the query fails, the counts reached so far are returned and the caller simply polls
    // again.
    runCatching {
        // The query filters on exactly the queued ids, and use closes the cursor. A null cursor
        // leaves all counts at zero.
        dm.query(DownloadManager.Query().setFilterById(*ids.toLongArray()))?.use { c ->
            val si = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
            // Pending, running and paused rows count toward neither bucket, which keeps the caller
            // polling.
            while (c.moveToNext()) when (c.getInt(si)) {
                DownloadManager.STATUS_SUCCESSFUL -> ok++
                DownloadManager.STATUS_FAILED -> err++
            }
            // An id with no row was cancelled or removed: it counts as failed.
            err += ids.size - c.count
        }
    }
    // The total is the number of queued ids, not the number of rows returned. Example: 3 ids with
    // 2 rows, one successful and one running, gives (1, 1, 3), and polling continues.
    return Triple(ok, err, ids.size)
}
