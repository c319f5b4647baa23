package com.daltaren.nvr.util

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Captura crashes no capturados a un archivo para que se vean al reabrir la app.
 */
object CrashLog {
    private fun file(ctx: Context) = File(ctx.filesDir, "last_crash.txt")

    fun install(ctx: Context) {
        // Keeps the prior handler so the process still dies or reports as before after the file is
        // written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                file(ctx).writeText(
                    "[$ts] hilo=${thread.name}\n" + throwable.stackTraceToString().take(4000)
                )
            }
            // Must run last: the previous handler usually terminates the process, so nothing after
            // it would run.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Devuelve el crash guardado y lo borra, o null si no hubo. */
    fun consume(ctx: Context): String? {
        val f = file(ctx)
        if (!f.exists()) return null
        // A read failure yields null, yet the file is still deleted below so a corrupt log never
        // repeats.
        val text = runCatching { f.readText() }.getOrNull()
        runCatching { f.delete() }
        return text
    }
}
