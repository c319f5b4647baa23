package com.daltaren.nvr.data

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Self-update via a latest.json manifest. Flow:
 *   1. [fetch] the manifest → [AppRelease]
 *   2. [enqueue] a DownloadManager download of the release APK
 *   3. [install] — fires the system package-installer prompt via FileProvider
 */
object Updater {
    const val MANIFEST_URL = "https://downloads.updates.example/latest.json"
    /**
     * Manifest fields this app doesn't model are ignored rather than failing the whole decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun currentCode(ctx: Context): Int = try {
        // Falls back to 0 when package info can't be read, so any release with a positive version
        // code compares as newer. The Long code is truncated to Int.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode.toInt()
    } catch (_: Throwable) { 0 }

    fun currentName(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
    } catch (_: Throwable) { "?" }

    /** Pulls the manifest JSON. Returns null on a non-success response, a missing
     *  body or unparseable JSON. */
    fun fetch(client: OkHttpClient): AppRelease? =
        client.newCall(
            Request.Builder().url(MANIFEST_URL).build()
        ).execute().use { r ->
            if (!r.isSuccessful) return null
            // A null body or a body that fails to decode yields null, the same result as a
            // non-success status.
            val body = r.body?.string() ?: return null
            runCatching { json.decodeFromString(AppRelease.serializer(), body) }.getOrNull()
        }

    private const val APK_NAME = "zosi-update.apk"

    /** Where DownloadManager stores the APK in the app's external files dir. Same
     *  path the enqueue/install pair use. */
    fun apkFile(ctx: Context): File {
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        return File(dir, APK_NAME)
    }

    /**
     * Starts the download. Returns the DownloadManager id.
     */
    fun enqueue(ctx: Context, dm: DownloadManager, rel: AppRelease): Long {
        // Remove a previous APK left at this path before downloading again.
        runCatching {
            // The delete comes before enqueue so the download lands on the exact name install()
            // looks for. DownloadManager may not reuse an existing name.
            apkFile(ctx).takeIf { it.exists() }?.delete()
        }
        val req = DownloadManager.Request(rel.url.toUri())
            .setTitle("Zosi NVR ${rel.versionName}")
            .setDescription("Actualización")
            .setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, APK_NAME)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            .setMimeType("application/vnd.android.package-archive")
        return dm.enqueue(req)
    }

    /**
     * Fires the system installer via FileProvider. If
     * [PackageManager.canRequestPackageInstalls] is false, the caller is sent to
     * the "Install unknown apps" settings page for this package instead.
     * The downloaded archive must carry this app's package name and be signed
     * with the installed app's signing certificate.
     *
     * Returns true if the installer intent was dispatched.
     */
    fun install(ctx: Context): Boolean {
        val file = apkFile(ctx)
        if (!file.exists()) return false
        // The archive is checked before the unknown-sources prompt, so a mismatched file never
        // sends the user to settings.
        if (!matchesInstalledApp(ctx, file)) return false
        // Without this permission the installer intent would be refused. The settings page is
        // opened instead and false is returned, so the caller can retry install() afterwards.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                "package:${ctx.packageName}".toUri(),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { ctx.startActivity(settingsIntent) }
            return false
        }
        // The authority must match the provider declared in the manifest, or getUriForFile throws.
        val uri: Uri = FileProvider.getUriForFile(
            ctx, "${ctx.packageName}.fileprovider", file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK is needed because
            // ctx may not be an Activity.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        return runCatching {
            ctx.startActivity(intent); true
        }.getOrElse { false }
    }

    private fun matchesInstalledApp(ctx: Context, file: File): Boolean {
        return runCatching {
            val pm = ctx.packageManager
            val archive = pm.getPackageArchiveInfo(
                file.path, PackageManager.GET_SIGNING_CERTIFICATES,
            ) ?: return false
            if (archive.packageName != ctx.packageName) return false
            // Every signer of the archive must be held by the installed package. A null or empty
            // signer list rejects the file.
            val signers = archive.signingInfo?.apkContentsSigners ?: return false
            signers.isNotEmpty() && signers.all {
                pm.hasSigningCertificate(
                    ctx.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509,
                )
            }
        }.getOrDefault(false)
    }
}
