package com.daltaren.nvr

import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.Settings
import com.daltaren.nvr.data.Updater
import com.daltaren.nvr.util.DebugLog
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * The shadow below gives the Updater a working hasSigningCertificate.
 */
@Config(shadows = [SigningPackageManager::class])
class SystemTest : AppTest() {

    @Test
    fun statusShowsDiskGo2rtcAndCameraHealthAndPollsEvery10s() {
        h.launchSignedIn()
        h.click("Sistema")
        h.waitText("go2rtc activo")
        h.waitText("libres de", substring = true)
        h.waitText("stale") // garaje has no segment
        val polls = requests("GET /api/system/diagnostics").size
        // Diagnostics are polled every 10 s of main clock.
        rule.mainClock.advanceTimeBy(10_000)
        waitRequest("GET /api/system/diagnostics", polls + 1)
    }

    @Test
    fun settingsLoadGroupedSaveAndShowWhatTheServerRefuses() {
        h.launchSignedIn()
        h.click("Sistema")
        h.click("Ajustes")
        h.waitText("ALMACENAMIENTO")
        h.type("Aviso de disco (% libre)", "20")
        h.click("Guardar")
        h.waitText("✓ Guardado")
        val stored = Json.parseToJsonElement(File(server.dataDir, "settings.json").readText()).jsonObject
        // "20" with no quotes means it is stored as a JSON number, not a string.
        assertEquals("20", stored["disk_warn_threshold_pct"].toString())
        h.type("Aviso de disco (% libre)", "veinte")
        h.click("Guardar")
        h.waitText("Error 422: disk_warn_threshold_pct", substring = true)
    }

    @Test
    fun serverTabProbesSavesClearsAndCopiesTheLog() {
        h.launchSignedIn()
        h.click("Sistema")
        h.click("Servidor")
        h.waitText("Buscar actualización")
        h.click("Probar")
        h.waitText("✓ Conectado", substring = true)
        h.type("Puerto RTSP", "9554")
        h.click("Guardar conexión")
        h.waitText("✓ Guardado · reconexión automática…")
        // Only the RTSP port may differ from the signed-in config.
        assertEquals(h.config().copy(rtspPort = 9554), runBlocking { h.prefs.config.first() })
        h.click("Desconectar y borrar conexión")
        // The clear lands asynchronously, so this waits for the host to empty.
        rule.waitUntil(5_000) { runBlocking { h.prefs.config.first() }.host.isEmpty() }
        assertEquals(null, runBlocking { h.prefs.cookie.first() })
        h.click("Copiar")
        val clip = (h.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(DebugLog.dump(), clip.getItemAt(0).text.toString())
    }

    @Test
    fun updateFetchesTheManifestEnqueuesTheApkAndHandsItToTheInstaller() {
        val ctx = h.app
        // Only this test's client sends the fixed manifest address to the stand-in.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(server.httpPort).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        val rel = Updater.fetch(client)!!
        // The served manifest must name a version newer than the installed one.
        assertTrue(rel.versionCode > Updater.currentCode(ctx))
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = shadowOf(dm).getRequest(Updater.enqueue(ctx, dm, rel))
        assertEquals("http://127.0.0.1:${server.httpPort}/nvr-app.apk", shadowOf(req).uri.toString())
        assertTrue(shadowOf(req).destination.path!!.endsWith("/Download/zosi-update.apk"))
        // The download lands; an archive of another package is refused without any prompt.
        File(server.dataDir, "nvr-app.apk").copyTo(Updater.apkFile(ctx), overwrite = true)
        val archive = PackageInfo().apply { packageName = "other.app" }
        shadowOf(ctx.packageManager).setPackageArchiveInfo(Updater.apkFile(ctx).path, archive)
        // An archive of another package gives false and starts no activity.
        assertFalse(Updater.install(ctx))
        assertEquals(null, shadowOf(ctx).nextStartedActivity)
        // This package's archive, signed as the installed app: the unknown-sources page while
        // installs are not allowed, then the installer through the FileProvider.
        val signer = android.content.pm.SigningInfo()
        shadowOf(signer).setSignatures(arrayOf(android.content.pm.Signature("0102")))
        // The installed app and the archive share one signer, so the certificate check matches.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).signingInfo = signer
        archive.packageName = ctx.packageName
        archive.signingInfo = signer
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        // While installs may not be requested, install() opens the unknown-sources settings and
        // gives false.
        assertFalse(Updater.install(ctx))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(ctx).nextStartedActivity.action)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(Updater.install(ctx))
        val installer: Intent = shadowOf(ctx).nextStartedActivity
        assertEquals("content://${ctx.packageName}.fileprovider/downloads/zosi-update.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
    }
}

/** Robolectric lacks hasSigningCertificate: answer it from the installed package's signers. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SigningPackageManager : ShadowApplicationPackageManager() {
    /**
     * Any signer whose bytes equal the certificate matches. The type is ignored, and an unknown
     * package gives false.
     */
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
        getInternalMutablePackageInfo(packageName)?.signingInfo?.apkContentsSigners
            ?.any { it.toByteArray().contentEquals(certificate) } == true
}
