// Stand-in for the NVR server: its HTTP API (/api/..., /latest.json, APK) and the go2rtc-style RTSP live side.
// Used by the app's tests and by the README's start command. NOT the real server: sessions live in memory,
// data are plain files in a data dir, the RTSP side only answers OPTIONS/DESCRIBE (no media is streamed).
package com.daltaren.nvr.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.sin

class NvrServer(val dataDir: File, httpPort: Int = 0, rtspPort: Int = 0, val scanPort: Int = 554) {
    // scanPort: the port the camera scan probes on each 127.x.y.z host (cameras' RTSP 554); 0 = this server's RTSP port.
    /** Actual ports (valid after [start]). */
    var httpPort: Int = httpPort; private set
    var rtspPort: Int = rtspPort; private set

    private var http: HttpServer? = null
    private var rtsp: ServerSocket? = null
    private var pool: ExecutorService? = null
    private var acceptThread: Thread? = null
    private val rtspClients = ConcurrentHashMap.newKeySet<Socket>()
    private val rtspLog = mutableListOf<String>()
    private val httpLog = mutableListOf<String>()
    private val sessions = ConcurrentHashMap<String, Int>()          // token -> user id
    private val failures = HashMap<String, ArrayDeque<Long>>()       // username -> failed login times (ms)
    private val lock = Any()                                         // guards read-modify-write of data files

    val rtspRequests: List<String> get() = synchronized(rtspLog) { rtspLog.toList() }
    val httpRequests: List<String> get() = synchronized(httpLog) { httpLog.toList() }

    /** Forgets all logins, like a server restart: sessions and failed-login counters. */
    fun expireSessions() { sessions.clear(); synchronized(failures) { failures.clear() } }

    fun start(): NvrServer {
        val exec = Executors.newCachedThreadPool(daemon("nvr-stub")).also { pool = it }
        val rs = ServerSocket(rtspPort, 50, LOOPBACK).also { rtsp = it; rtspPort = it.localPort }
        val hs = HttpServer.create(InetSocketAddress(LOOPBACK, httpPort), 50)
        hs.createContext("/") { handle(it) }
        hs.executor = exec
        hs.start(); http = hs; httpPort = hs.address.port
        acceptThread = thread(isDaemon = true, name = "nvr-stub-rtsp-accept") {
            while (!rs.isClosed) {
                val s = try { rs.accept() } catch (_: IOException) { break }
                try { exec.execute { rtspConnection(s) } } catch (_: Exception) { s.close() }
            }
        }
        return this
    }

    fun stop() {
        http?.stop(0); http = null
        rtsp?.close(); rtsp = null
        acceptThread?.join(2000); acceptThread = null      // the port is only free once accept() has returned
        rtspClients.forEach { runCatching { it.close() } }
        pool?.shutdownNow(); pool = null
    }

    // ---------------------------------------------------------------- HTTP plumbing
    private class Reply(val code: Int, val body: ByteArray, val type: String?, val headers: Map<String, String> = emptyMap())

    private fun handle(ex: HttpExchange) {
        val cookie = ex.requestHeaders["Cookie"]?.joinToString("; ")
        val uri = ex.requestURI
        synchronized(httpLog) { httpLog += "${ex.requestMethod} ${uri.rawPath}${uri.rawQuery?.let { "?$it" } ?: ""} | Cookie: ${cookie ?: "-"}" }
        val r = try { route(ex, cookie) } catch (f: StubFail) { json(f.code, detail(f.message)) } catch (e: Exception) { json(500, detail(e.toString())) }
        try {
            r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            r.type?.let { ex.responseHeaders.set("Content-Type", it) }
            ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
            if (r.body.isNotEmpty()) ex.responseBody.write(r.body)
        } catch (_: IOException) {
        } finally { ex.close() }
    }

    private fun json(code: Int, el: JsonElement, headers: Map<String, String> = emptyMap()) =
        Reply(code, el.toString().toByteArray(), "application/json", headers)

    private fun route(ex: HttpExchange, cookie: String?): Reply {
        val m = ex.requestMethod.uppercase()
        val p = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        if (p.any { it == ".." || it == "." || '\\' in it || '\u0000' in it }) throw StubFail(404, "Not Found")
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        // at("GET", "api", "cameras", "*") -> the "*" segments, or null when it does not match
        fun at(method: String, vararg pat: String): List<String>? {
            if (method != m || pat.size != p.size) return null
            return pat.indices.mapNotNull { i -> if (pat[i] == "*") p[i] else if (pat[i] == p[i]) null else return null }
        }
        fun body(): JsonElement = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }
            .getOrElse { throw StubFail(422, "body: invalid JSON") }
        fun bodyObj(): JsonObject = body() as? JsonObject ?: throw StubFail(422, "body: expected a JSON object")
        val token = cookie?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("nvr_session=") }?.substringAfter('=')

        // no session needed
        at("GET", "latest.json")?.let { return latest() }
        if (m == "GET" && p.size == 1 && p[0].endsWith(".apk")) return fileReply(File(dataDir, p[0]), "application/vnd.android.package-archive", null)
        if (p.firstOrNull() != "api") throw StubFail(404, "Not Found")
        at("GET", "api", "health")?.let { return json(200, buildJsonObject { put("status", "ok"); put("version", "stub"); put("now_utc", nowUtc()) }) }
        at("POST", "api", "auth", "login")?.let { return login(bodyObj()) }
        at("POST", "api", "auth", "logout")?.let {
            token?.let { sessions.remove(it) }
            return json(200, JsonObject(emptyMap()), mapOf("Set-Cookie" to "nvr_session=; Path=/; Max-Age=0; HttpOnly"))
        }
        val user = token?.let { sessions[it] }?.let { id -> users().firstOrNull { it.int("id") == id } }
            ?: throw StubFail(401, "Not authenticated")

        at("GET", "api", "auth", "me")?.let { return json(200, publicUser(user)) }
        // cameras
        at("GET", "api", "cameras")?.let { return json(200, JsonArray(cameras().sortedBy { it.int("id") }.map(::present))) }
        at("POST", "api", "cameras")?.let { return saveCamera(null, bodyObj()) }
        at("GET", "api", "cameras", "scan")?.let { return scan(q["subnet"]) }
        at("GET", "api", "cameras", "*")?.let { (id) -> return json(200, present(camera(id))) }
        at("PATCH", "api", "cameras", "*")?.let { (id) -> return saveCamera(camera(id).int("id"), bodyObj()) }
        at("DELETE", "api", "cameras", "*")?.let { (id) ->
            synchronized(lock) { val c = camera(id); writeJson(File(dataDir, CAMERAS), JsonArray(cameras().filter { it.int("id") != c.int("id") })) }
            return Reply(204, ByteArray(0), null)
        }
        at("GET", "api", "cameras", "*", "snapshot")?.let { (id) ->
            val c = camera(id)
            if (!c.bool("enabled")) throw StubFail(404, "Camera disabled")
            val t = q["t"]?.toLongOrNull() ?: System.currentTimeMillis()
            return Reply(200, drawFrame(c.s("name")!!, q["q"] == "sub", t), "image/png", mapOf("Cache-Control" to "no-store"))
        }
        // recordings and events
        at("GET", "api", "recordings", "file", "*", "*", "*")?.let { (cam, date, f) ->
            return fileReply(File(dataDir, "recordings/$cam/$date/$f"), "video/mp4", ex.requestHeaders.getFirst("Range"))
        }
        at("GET", "api", "recordings", "*", "dates")?.let { (cam) -> return json(200, JsonArray(dates(cam).map { JsonPrimitive(it) })) }
        at("GET", "api", "recordings", "*", "dates", "*")?.let { (cam, date) -> return json(200, segments(cam, date)) }
        at("GET", "api", "recordings", "*", "dates", "*", "motion")?.let { (cam, date) -> return json(200, readJson(File(dataDir, "motion/$cam/$date.json")) ?: JsonArray(emptyList())) }
        at("GET", "api", "recordings", "*", "dates", "*", "events")?.let { (cam, date) -> return json(200, readJson(File(dataDir, "events/$cam/$date.json")) ?: JsonArray(emptyList())) }
        at("GET", "api", "events", "recent")?.let { return recentEvents(q["limit"], q["days"]) }
        if (m == "GET" && p.size >= 4 && p[1] == "events" && p[2] == "media") {
            val f = File(dataDir, "media/" + p.drop(3).joinToString("/"))
            val type = when (f.extension.lowercase()) { "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "mp4" -> "video/mp4"; else -> "application/octet-stream" }
            return fileReply(f, type, ex.requestHeaders.getFirst("Range"))
        }
        // system and settings
        at("GET", "api", "system", "diagnostics")?.let { return diagnostics() }
        at("GET", "api", "settings")?.let { return json(200, settingsJson()) }
        at("PUT", "api", "settings")?.let { return putSettings(body()) }
        throw StubFail(404, "Not Found")
    }

    /** Serves a file under the data dir (404 if absent or outside it); honours a simple `Range: bytes=a-b`. */
    private fun fileReply(f: File, type: String, range: String?): Reply {
        val root = dataDir.canonicalFile
        val c = f.canonicalFile
        if (!c.path.startsWith(root.path + File.separator) || !c.isFile) throw StubFail(404, "Not Found")
        val bytes = c.readBytes()
        val r = range?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
        if (r == null || bytes.isEmpty()) return Reply(200, bytes, type, mapOf("Accept-Ranges" to "bytes"))
        val (a, b) = r.destructured
        val start = if (a.isEmpty()) maxOf(0, bytes.size - (b.toIntOrNull() ?: 0)) else a.toInt()
        val end = if (a.isEmpty() || b.isEmpty()) bytes.size - 1 else minOf(b.toInt(), bytes.size - 1)
        if (start > end || start >= bytes.size) return Reply(416, ByteArray(0), null, mapOf("Content-Range" to "bytes */${bytes.size}"))
        return Reply(206, bytes.copyOfRange(start, end + 1), type, mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $start-$end/${bytes.size}"))
    }

    // ---------------------------------------------------------------- auth
    private fun users(): List<JsonObject> = (readJson(File(dataDir, USERS)) as? JsonArray)?.map { it as JsonObject } ?: emptyList()
    private fun publicUser(u: JsonObject) = buildJsonObject { put("id", u.int("id")); put("username", u.s("username")); put("role", u.s("role")) }

    private fun login(b: JsonObject): Reply {
        val name = (b["username"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw StubFail(422, "username: field required")
        val pass = (b["password"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw StubFail(422, "password: field required")
        val now = System.currentTimeMillis()
        synchronized(failures) {
            val times = failures.getOrPut(name) { ArrayDeque() }
            while (times.isNotEmpty() && now - times.first() > 60_000) times.removeFirst()
            if (times.size >= 5) throw StubFail(429, "Too many failed login attempts, try again later")
        }
        val u = users().firstOrNull { it.s("username") == name && MessageDigest.isEqual(hashPassword(it.s("salt")!!, pass).toByteArray(), it.s("password_sha256")!!.toByteArray()) }
        if (u == null) {
            synchronized(failures) { failures.getOrPut(name) { ArrayDeque() }.addLast(now) }
            throw StubFail(401, "Invalid username or password")
        }
        synchronized(failures) { failures.remove(name) }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { RANDOM.nextBytes(it) })
        sessions[token] = u.int("id")
        return json(200, publicUser(u), mapOf("Set-Cookie" to "nvr_session=$token; Path=/; HttpOnly"))
    }

    // ---------------------------------------------------------------- cameras
    private fun cameras(): List<JsonObject> = (readJson(File(dataDir, CAMERAS)) as? JsonArray)?.map { it as JsonObject } ?: emptyList()
    private fun camera(id: String): JsonObject = cameras().firstOrNull { it.int("id").toString() == id } ?: throw StubFail(404, "Camera not found")

    /** Camera as the API shows it: fixed key order, passwords masked, last segment time from the files. */
    private fun present(c: JsonObject) = buildJsonObject {
        for (k in CAM_KEYS) put(k, when {
            k.endsWith("rtsp_url") -> c.s(k)?.let { JsonPrimitive(maskUrl(it)) } ?: JsonNull
            k == "last_segment_written_at" -> newestSegment(c.s("name")!!)?.let { JsonPrimitive(Instant.ofEpochMilli(it.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString()) } ?: JsonNull
            else -> c[k] ?: JsonNull
        })
    }

    /** Create (id == null) or patch camera [id] with the fields of [b]; 422 on any invalid field. */
    private fun saveCamera(id: Int?, b: JsonObject): Reply = synchronized(lock) {
        val cams = cameras().toMutableList()
        val old = id?.let { i -> cams.firstOrNull { it.int("id") == i } ?: throw StubFail(404, "Camera not found") }
        val c = (old ?: CAM_DEFAULTS).toMutableMap()
        for ((k, v) in b) {
            val type = CAM_FIELDS[k] ?: continue            // unknown / read-only keys are ignored
            var nv = checkValue(k, type, v)
            // a client that echoes the masked URL back keeps the stored password
            if (old != null && k.endsWith("rtsp_url") && nv is JsonPrimitive && nv.isString && old.s(k)?.let(::maskUrl) == nv.content) nv = old[k]!!
            c[k] = nv
        }
        val name = c.s("name") ?: throw StubFail(422, "name: field required")
        if (!NAME.matches(name)) throw StubFail(422, "name: only lowercase letters, digits, '_' and '-' are allowed")
        if (cams.any { it.s("name") == name && it.int("id") != id }) throw StubFail(422, "name: a camera named '$name' already exists")
        if (old == null && c.s("rtsp_url") == null) throw StubFail(422, "rtsp_url: field required")
        for (k in listOf("live_quality", "recording_quality"))
            if (c.s(k) == "sub" && c.s("sub_rtsp_url") == null) throw StubFail(422, "$k: \"sub\" needs a sub_rtsp_url")
        for (k in listOf("telegram_hour_from", "telegram_hour_to"))
            if (c.s(k)?.toInt()?.let { it !in 0..23 } == true) throw StubFail(422, "$k: must be between 0 and 23")
        if (c.int("retention_days") < 1) throw StubFail(422, "retention_days: must be at least 1")
        val newId = id ?: ((cams.maxOfOrNull { it.int("id") } ?: 0) + 1)
        c["id"] = JsonPrimitive(newId)
        val cam = JsonObject(c)
        if (old == null) cams += cam else cams[cams.indexOf(old)] = cam
        writeJson(File(dataDir, CAMERAS), JsonArray(cams))
        json(if (old == null) 201 else 200, present(cam))
    }

    private fun scan(subnet: String?): Reply {
        val m = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})(?:\.(\d{1,3}))?(/\d{1,2})?""").matchEntire(subnet?.trim().orEmpty())
            ?: throw StubFail(422, "subnet: expected a /24 network such as 127.0.0.0/24")
        val octets = (1..4).mapNotNull { m.groupValues[it].toIntOrNull() }
        if (octets.any { it > 255 }) throw StubFail(422, "subnet: invalid address")
        if (m.groupValues[5].let { it.isNotEmpty() && it != "/24" }) throw StubFail(422, "subnet: only /24 networks can be scanned")
        if (octets[0] != 127) throw StubFail(422, "subnet: only 127.0.0.0/8 (this machine's loopback) may be scanned")
        val prefix = octets.take(3).joinToString(".")
        val port = if (scanPort == 0) rtspPort else scanPort               // scanPort 0 = probe our own RTSP port
        val exec = Executors.newFixedThreadPool(64, daemon("nvr-stub-scan"))
        val found = try {
            val tasks = (1..254).map { i -> Callable { "$prefix.$i".takeIf { ip -> runCatching { Socket().use { it.connect(InetSocketAddress(ip, port), 300) } }.isSuccess } } }
            exec.invokeAll(tasks, 4, TimeUnit.SECONDS).mapNotNull { f -> runCatching { f.get() }.getOrNull() }
        } finally { exec.shutdownNow() }
        return json(200, buildJsonObject {
            put("subnet", "$prefix.0/24")
            putJsonArray("candidates") { found.forEach { ip -> addJsonObject { put("ip", ip); put("mac", JsonNull); put("reachable", true) } } }
        })
    }

    // ---------------------------------------------------------------- recordings, events
    private fun segmentFiles(dir: File) = dir.listFiles()?.filter { it.isFile && SEGMENT.matches(it.name) }?.sortedBy { it.name } ?: emptyList()
    private fun dateDirs(cam: String) = File(dataDir, "recordings/$cam").listFiles()?.filter { it.isDirectory && DATE.matches(it.name) } ?: emptyList()
    private fun dates(cam: String) = dateDirs(cam).filter { segmentFiles(it).isNotEmpty() }.map { it.name }.sorted()
    /** Newest segment by file mtime (that is what diagnostics and last_segment_written_at use). */
    private fun newestSegment(cam: String) = dateDirs(cam).flatMap(::segmentFiles).maxByOrNull { it.lastModified() }

    private fun segments(cam: String, date: String): JsonArray {
        val files = segmentFiles(File(dataDir, "recordings/$cam/$date"))
        val starts = files.map { f -> SEGMENT.matchEntire(f.name)!!.destructured.let { (h, m, s) -> h.toInt() * 3600 + m.toInt() * 60 + s.toInt() } }
        return JsonArray(files.mapIndexed { i, f ->
            buildJsonObject { put("file", f.name); put("size_bytes", f.length()); put("duration_seconds", starts.getOrNull(i + 1)?.minus(starts[i])) }
        })
    }

    private fun recentEvents(limitArg: String?, daysArg: String?): Reply {
        val limit = limitArg?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: throw StubFail(422, "limit: must be a non-negative integer") } ?: 50
        val days = daysArg?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: throw StubFail(422, "days: must be a non-negative integer") } ?: 3
        val today = LocalDate.now()
        val wanted = (0 until days).map { today.minusDays(it.toLong()).toString() }.toSet()
        val events = File(dataDir, "events").listFiles().orEmpty().filter { it.isDirectory }
            .flatMap { dir -> dir.listFiles().orEmpty().filter { it.extension == "json" && it.nameWithoutExtension in wanted } }
            .flatMap { (readJson(it) as? JsonArray).orEmpty().map { e -> e as JsonObject } }
            .sortedByDescending { "${it.s("date")} ${it.s("time")}" }
        return json(200, JsonArray(events.take(limit)))
    }

    // ---------------------------------------------------------------- system, settings, update
    private fun diagnostics(): Reply {
        val total = dataDir.totalSpace; val free = dataDir.usableSpace
        val now = System.currentTimeMillis()
        return json(200, buildJsonObject {
            put("version", "stub"); put("now_utc", nowUtc())
            putJsonObject("disk") {
                put("total_bytes", total); put("free_bytes", free)
                put("free_pct", if (total > 0) Math.round(free * 1000.0 / total) / 10.0 else 0.0)
                put("warn_threshold_pct", settingsValues()["disk_warn_threshold_pct"]!!); put("last_disk_warning_at", JsonNull)
            }
            putJsonObject("sqlite") { put("last_backup_at", JsonNull) }
            putJsonObject("go2rtc") { put("alive", rtsp?.let { it.isBound && !it.isClosed } == true); put("url", "rtsp://127.0.0.1:$rtspPort") }
            putJsonArray("cameras") {
                for (c in cameras().sortedBy { it.int("id") }) addJsonObject {
                    val seg = newestSegment(c.s("name")!!)
                    val age = seg?.let { (now - it.lastModified()) / 1000.0 }
                    val status = when { !c.bool("enabled") -> "disabled"; age != null && age < STALE_SECONDS -> "ok"; else -> "stale" }
                    put("id", c.int("id")); put("name", c.s("name")); put("enabled", c.bool("enabled"))
                    put("ffmpeg_alive", status == "ok")
                    put("last_segment_written_at", seg?.let { Instant.ofEpochMilli(it.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString() })
                    put("seconds_since_last_segment", age); put("last_error_message", JsonNull); put("status", status)
                }
            }
        })
    }

    private fun settingsValues(): Map<String, JsonElement> {
        val stored = readJson(File(dataDir, SETTINGS_FILE)) as? JsonObject ?: JsonObject(emptyMap())
        return SETTINGS.associate { it.key to (stored[it.key] ?: it.default) }
    }

    private fun settingsJson() = buildJsonObject {
        putJsonObject("groups") { GROUPS.forEach { (k, v) -> put(k, v) } }
        putJsonArray("schema") { SETTINGS.forEach { s -> addJsonObject { put("key", s.key); put("label", s.label); put("type", s.type); put("group", s.group) } } }
        put("values", JsonObject(settingsValues()))
    }

    private fun putSettings(b: JsonElement): Reply = synchronized(lock) {
        val obj = b as? JsonObject ?: throw StubFail(422, "body: expected a JSON object of key -> value")
        val checked = obj.mapValues { (k, v) -> checkValue(k, SETTINGS.firstOrNull { it.key == k }?.type ?: throw StubFail(422, "$k: unknown setting"), v) }
        writeJson(File(dataDir, SETTINGS_FILE), JsonObject(settingsValues() + checked))
        json(200, buildJsonObject { put("values", JsonObject(settingsValues())) })
    }

    private fun latest(): Reply {
        val o = readJson(File(dataDir, "latest.json")) as? JsonObject ?: throw StubFail(404, "Not Found")
        val url = o.s("url")
        return json(200, if (url != null && url.startsWith("/")) JsonObject(o + ("url" to JsonPrimitive("http://127.0.0.1:$httpPort$url"))) else o)
    }

    // ---------------------------------------------------------------- RTSP
    private fun rtspConnection(s: Socket) {
        rtspClients += s
        try {
            s.use {
                val inp = BufferedInputStream(s.getInputStream()); val out = s.getOutputStream()
                while (true) {
                    val line = readLine(inp) ?: break
                    if (line.isBlank()) continue
                    val headers = HashMap<String, String>()
                    while (true) {
                        val h = readLine(inp) ?: break
                        if (h.isEmpty()) break
                        if (':' in h) headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':').trim()
                    }
                    headers["content-length"]?.toIntOrNull()?.let { inp.readNBytes(it) }
                    synchronized(rtspLog) { rtspLog += line }
                    println("[rtsp] $line")
                    out.write(rtspAnswer(line, headers["cseq"] ?: "0")); out.flush()
                }
            }
        } catch (_: IOException) {
        } finally { rtspClients -= s }
    }

    private fun readLine(inp: InputStream): String? {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = inp.read()
            if (c < 0) return if (b.size() == 0) null else b.toString(Charsets.ISO_8859_1)
            if (c == '\n'.code) return b.toString(Charsets.ISO_8859_1)
            if (c != '\r'.code) b.write(c)
        }
    }

    private fun rtspAnswer(line: String, cseq: String): ByteArray {
        val parts = line.split(' ')
        fun resp(code: Int, reason: String, extra: List<String> = emptyList(), body: String = "") = buildString {
            append("RTSP/1.0 $code $reason\r\nCSeq: $cseq\r\nServer: nvr-stub\r\n")
            extra.forEach { append(it).append("\r\n") }
            if (body.isNotEmpty()) append("Content-Length: ${body.toByteArray().size}\r\n")
            append("\r\n").append(body)
        }.toByteArray()
        return when (parts[0]) {
            "OPTIONS" -> resp(200, "OK", listOf("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN"))
            "DESCRIBE" -> {
                val base = parts.getOrElse(1) { "" }.substringBefore('?').trimEnd('/')
                val stream = base.substringAfterLast('/')
                val m = Regex("cam_([a-z0-9_-]+?)(_sub)?_h264").matchEntire(stream)
                val cam = m?.let { mm -> cameras().firstOrNull { it.s("name") == mm.groupValues[1] } }
                val ok = cam != null && cam.bool("enabled") && (m.groupValues[2].isEmpty() || cam.s("sub_rtsp_url") != null)
                if (!ok) resp(404, "Not Found")
                else resp(200, "OK", listOf("Content-Base: $base/", "Content-Type: application/sdp"), sdp(stream))
            }
            else -> resp(501, "Not Implemented")
        }
    }

    /** One H.264 track; SPS/PPS describe a 640x480 baseline stream (nothing is actually sent). */
    private fun sdp(stream: String) = listOf(
        "v=0", "o=- 0 0 IN IP4 127.0.0.1", "s=$stream", "c=IN IP4 0.0.0.0", "t=0 0", "a=control:*",
        "m=video 0 RTP/AVP 96", "a=rtpmap:96 H264/90000",
        "a=fmtp:96 packetization-mode=1;profile-level-id=42C01E;sprop-parameter-sets=Z0LAHtoCgPZA,aM48gA==",
        "a=control:trackID=0",
    ).joinToString("\r\n", postfix = "\r\n")

    companion object {
        const val SEED_USER = "admin"
        const val SEED_PASS = "nvr-stub-2026"

        /** Fills an empty data dir (no-op if it already has users). */
        fun seed(dir: File) {
            val usersFile = File(dir, USERS)
            if ((readJson(usersFile) as? JsonArray)?.isNotEmpty() == true) return
            dir.mkdirs()
            val salt = ByteArray(16).also { RANDOM.nextBytes(it) }.hex()
            writeJson(usersFile, buildJsonArray { addJsonObject {
                put("id", 1); put("username", SEED_USER); put("role", "admin"); put("salt", salt); put("password_sha256", hashPassword(salt, SEED_PASS))
            } })
            fun cam(id: Int, name: String, main: String, sub: String?, mac: String?) = JsonObject(CAM_DEFAULTS + mapOf(
                "id" to JsonPrimitive(id), "name" to JsonPrimitive(name), "rtsp_url" to JsonPrimitive(main),
                "sub_rtsp_url" to (sub?.let { JsonPrimitive(it) } ?: JsonNull), "mac_address" to (mac?.let { JsonPrimitive(it) } ?: JsonNull)))
            writeJson(File(dir, CAMERAS), JsonArray(listOf(
                cam(1, "patio", "rtsp://admin:Patio-Secret1@127.0.0.1:554/Streaming/Channels/101", "rtsp://admin:Patio-Secret1@127.0.0.1:554/Streaming/Channels/102", "aa:bb:cc:00:00:01"),
                cam(2, "garaje", "rtsp://viewer:Garaje-Secret2@127.0.0.1:554/stream1", null, null))))
            val today = LocalDate.now()
            var motionId = 1
            for (date in listOf(today.minusDays(1), today)) {
                val d = date.toString()
                val day = File(dir, "recordings/patio/$d").apply { mkdirs() }
                for (i in 0 until 6) File(day, "10-%02d-00.mp4".format(i * 10)).writeBytes(fakeMp4(2048 + i * 512 + (date.dayOfMonth % 7) * 64))
                writeJson(File(dir, "motion/patio/$d.json"), JsonArray(listOf("10:05:00" to 0.8, "10:32:10" to 0.55, "10:41:00" to 0.67).map { (t, score) ->
                    val start = date.atTime(LocalTime.parse(t))
                    buildJsonObject { put("id", motionId++); put("started_at", utc(start)); put("ended_at", utc(start.plusSeconds(40))); put("score", score) }
                }))
                // events: (time, label, person %, recording segment start or null)
                val evs = if (date == today) listOf(StubEvent("10:05:12", "person", 87, "10-00-00"), StubEvent("11:20:05", "motion", 0, null))
                          else listOf(StubEvent("10:41:03", "person", 64, "10-40-00"))
                writeJson(File(dir, "events/patio/$d.json"), JsonArray(evs.map { e ->
                    val base = e.time.replace(':', '-')
                    val media = File(dir, "media/patio/$d").apply { mkdirs() }
                    File(media, "$base.png").writeBytes(drawFrame("patio", true, date.atTime(LocalTime.parse(e.time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()))
                    File(media, "$base.mp4").writeBytes(fakeMp4(3072))
                    buildJsonObject {
                        put("camera", "patio"); put("date", d); put("time", e.time); put("label", e.label); put("person_pct", e.pct)
                        put("photo_url", "/api/events/media/patio/$d/$base.png"); put("clip_url", "/api/events/media/patio/$d/$base.mp4")
                        put("full_url", e.segment?.let { "/api/recordings/file/patio/$d/$it.mp4" }); put("full_seconds", e.segment?.let { 600 })
                    }
                }))
            }
            writeJson(File(dir, SETTINGS_FILE), JsonObject(SETTINGS.associate { it.key to it.default }))
            writeJson(File(dir, "latest.json"), buildJsonObject { put("versionCode", 2); put("versionName", "1.1"); put("url", "/nvr-app.apk"); put("notes", "Stub update 1.1") })
            File(dir, "nvr-app.apk").writeBytes(byteArrayOf(0x50, 0x4B, 0x05, 0x06) + ByteArray(18) + "nvr-stub apk".toByteArray())
        }

        /** args: [dataDir] [httpPort] [rtspPort] [scanPort]; defaults nvr-stub-data, 8000, 8554, 0 (= the RTSP port). */
        @JvmStatic
        fun main(args: Array<String>) {
            val dir = File(args.getOrElse(0) { "nvr-stub-data" })
            seed(dir)
            val rtspPort = args.getOrNull(2)?.toInt() ?: 8554
            val s = NvrServer(dir, args.getOrNull(1)?.toInt() ?: 8000, rtspPort, args.getOrNull(3)?.toInt() ?: 0).start()
            Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
            println("NVR stub server (not the real server), data dir ${dir.absolutePath}")
            println("user: $SEED_USER\npassword: $SEED_PASS\nhost: 127.0.0.1\nhttp port: ${s.httpPort}\nrtsp port: ${s.rtspPort}")
            println("API: http://127.0.0.1:${s.httpPort}/   live: rtsp://127.0.0.1:${s.rtspPort}/cam_<name>_h264 and cam_<name>_sub_h264")
            Thread.currentThread().join()
        }
    }
}

// -------------------------------------------------------------------- file-level helpers and constants
private class StubFail(val code: Int, override val message: String) : Exception(message)
private class StubSetting(val key: String, val label: String, val type: String, val group: String, val default: JsonElement)
private class StubEvent(val time: String, val label: String, val pct: Int, val segment: String?)

private val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")
private val RANDOM = SecureRandom()
private val PRETTY = Json { prettyPrint = true }
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
/** Local wall-clock time → the UTC timestamp the API sends ("…Z"). */
private fun utc(local: java.time.LocalDateTime) = ISO.format(local.atZone(ZoneId.systemDefault()).withZoneSameInstant(java.time.ZoneOffset.UTC)) + "Z"
private const val USERS = "users.json"
private const val CAMERAS = "cameras.json"
private const val SETTINGS_FILE = "settings.json"
private const val STALE_SECONDS = 15 * 60
private val NAME = Regex("[a-z0-9_-]+")
private val DATE = Regex("""\d{4}-\d{2}-\d{2}""")
private val SEGMENT = Regex("""(\d{2})-(\d{2})-(\d{2})\.mp4""")

private val CAM_KEYS = listOf("id", "name", "rtsp_url", "sub_rtsp_url", "mac_address", "enabled", "recording_enabled", "live_quality",
    "recording_quality", "audio_enabled", "retention_days", "motion_detection_enabled", "telegram_enabled", "telegram_hour_from",
    "telegram_hour_to", "last_seen_at", "last_segment_written_at", "last_error_message")
/** Writable camera fields and their types ("?" = nullable, "quality" = "main"|"sub"). */
private val CAM_FIELDS = mapOf("name" to "string", "rtsp_url" to "string?", "sub_rtsp_url" to "string?", "mac_address" to "string?",
    "enabled" to "bool", "recording_enabled" to "bool", "live_quality" to "quality", "recording_quality" to "quality",
    "audio_enabled" to "bool", "retention_days" to "int", "motion_detection_enabled" to "bool", "telegram_enabled" to "bool",
    "telegram_hour_from" to "int?", "telegram_hour_to" to "int?")
private val CAM_DEFAULTS: Map<String, JsonElement> = mapOf("sub_rtsp_url" to JsonNull, "mac_address" to JsonNull,
    "enabled" to JsonPrimitive(true), "recording_enabled" to JsonPrimitive(true), "live_quality" to JsonPrimitive("main"),
    "recording_quality" to JsonPrimitive("main"), "audio_enabled" to JsonPrimitive(true), "retention_days" to JsonPrimitive(5),
    "motion_detection_enabled" to JsonPrimitive(false), "telegram_enabled" to JsonPrimitive(false), "telegram_hour_from" to JsonNull,
    "telegram_hour_to" to JsonNull, "last_seen_at" to JsonNull, "last_error_message" to JsonNull)

private val GROUPS = linkedMapOf("storage" to "Almacenamiento", "recording" to "Grabación", "alerts" to "Alertas")
private val SETTINGS = listOf(
    StubSetting("disk_warn_threshold_pct", "Aviso de disco (% libre)", "int", "storage", JsonPrimitive(15)),
    StubSetting("default_retention_days", "Retención por defecto (días)", "int", "storage", JsonPrimitive(5)),
    StubSetting("segment_seconds", "Duración de cada segmento (s)", "int", "recording", JsonPrimitive(600)),
    StubSetting("motion_min_area_pct", "Área mínima de movimiento (%)", "int", "recording", JsonPrimitive(2)),
    StubSetting("telegram_enabled", "Avisos por Telegram", "bool", "alerts", JsonPrimitive(false)),
    StubSetting("telegram_chat_id", "Chat de Telegram", "string", "alerts", JsonPrimitive("")),
    StubSetting("disk_warning_telegram", "Avisar por Telegram si queda poco disco", "bool", "alerts", JsonPrimitive(true)),
)

private fun Map<String, JsonElement>.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
private fun Map<String, JsonElement>.int(k: String): Int = s(k)!!.toInt()
private fun Map<String, JsonElement>.bool(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false

private fun detail(msg: String) = buildJsonObject { put("detail", msg) }
private fun nowUtc() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
private fun hashPassword(salt: String, pass: String) = MessageDigest.getInstance("SHA-256").digest((salt + pass).toByteArray()).hex()
private fun daemon(name: String) = ThreadFactory { r -> Thread(r, name).apply { isDaemon = true } }

/** rtsp://user:secret@host/path -> rtsp://user:***@host/path */
private fun maskUrl(url: String) = url.replace(Regex("""^([A-Za-z][A-Za-z0-9+.-]*://[^:@/]*:)[^@/]*@"""), "$1***@")

/** Checks [v] against a type: bool, int, string, quality, with "?" allowing null (blank strings become null). */
private fun checkValue(key: String, type: String, v: JsonElement): JsonElement {
    fun bad(what: String): Nothing = throw StubFail(422, "$key: $what")
    val nullable = type.endsWith("?")
    if (v is JsonNull) return if (nullable) v else bad("may not be null")
    val p = v as? JsonPrimitive ?: bad("wrong type, expected ${type.removeSuffix("?")}")
    return when (type.removeSuffix("?")) {
        "string" -> if (!p.isString) bad("must be a string") else if (nullable && p.content.isBlank()) JsonNull else p
        "bool" -> if (!p.isString && p.booleanOrNull != null) p else bad("must be a boolean")
        "int" -> p.content.toIntOrNull()?.takeIf { !p.isString }?.let { JsonPrimitive(it) } ?: bad("must be an integer")
        "quality" -> if (p.isString && p.content in setOf("main", "sub")) p else bad("must be \"main\" or \"sub\"")
        else -> error("unknown type $type")
    }
}

private fun readJson(f: File): JsonElement? = if (f.isFile) Json.parseToJsonElement(f.readText()) else null
private fun writeJson(f: File, el: JsonElement) {
    f.absoluteFile.parentFile.mkdirs()
    val tmp = File(f.absolutePath + ".tmp")
    tmp.writeText(PRETTY.encodeToString(JsonElement.serializer(), el) + "\n")
    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
}

/** A few KB that start like an MP4 (ftyp box + free box); not playable. */
private fun fakeMp4(size: Int): ByteArray {
    val b = ByteArray(size) { (it * 31 % 251).toByte() }
    fun int(at: Int, v: Int) { for (i in 0..3) b[at + i] = (v ushr (24 - 8 * i)).toByte() }
    int(0, 24); "ftypisom".toByteArray().copyInto(b, 4); int(12, 0x200); "isomiso2".toByteArray().copyInto(b, 16)
    int(24, size - 24); "free".toByteArray().copyInto(b, 28)
    return b
}

/** PNG frame for a camera and moment: colour from the name, a seconds bar and clock hand, text if fonts work. */
private fun drawFrame(name: String, sub: Boolean, t: Long): ByteArray {
    if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
    val (w, h) = if (sub) 320 to 180 else 640 to 360
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    val time = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault())
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color.getHSBColor((name.hashCode() and 0xffff) / 65536f, 0.55f, 0.65f); g.fillRect(0, 0, w, h)
    g.color = Color(255, 255, 255, 170); g.fillRect(0, h - h / 10, w * (time.second + 1) / 60, h / 10)
    val r = h / 4; val cx = w * 3 / 4; val cy = h / 2 - h / 20
    val a = Math.toRadians(time.second * 6.0)
    g.color = Color.WHITE; g.stroke = BasicStroke(h / 60f); g.drawOval(cx - r, cy - r, 2 * r, 2 * r)
    g.drawLine(cx, cy, cx + (r * sin(a)).toInt(), cy - (r * cos(a)).toInt())
    runCatching {
        g.font = Font(Font.SANS_SERIF, Font.BOLD, h / 9)
        g.drawString(name, w / 20, h / 5)
        g.drawString("%02d:%02d:%02d".format(time.hour, time.minute, time.second), w / 20, h / 2)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, h / 14)
        g.drawString("${time.toLocalDate()}  ${if (sub) "sub" else "main"}", w / 20, h * 7 / 10)
    }
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
