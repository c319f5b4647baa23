/*
 * Keeps an in-memory, newest-first log of timestamped lines in a Compose snapshot list, so any UI
 * reading lines recomposes on each add or clear. errorText turns HTTP and network failures into
 * short Spanish messages, falling back to the exception message or its class name.
 */
package com.daltaren.nvr.util

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.HttpException

/**
 * Registro en memoria de eventos y errores.
 */
object DebugLog {
    private const val MAX = 200
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    val lines = mutableStateListOf<String>() // más nueva primero

    private fun add(level: String, msg: String) {
        lines.add(0, "${fmt.format(Date())} $level $msg")
        // Trims from the tail, so once MAX is reached each new entry drops the oldest one; for
        // example, the 201st add leaves 200 lines.
        while (lines.size > MAX) lines.removeAt(lines.size - 1)
    }

    fun i(msg: String) = add("·", msg)
    fun e(msg: String) = add("✕", msg)

    fun dump(): String = lines.joinToString("\n")
    fun clear() = lines.clear()
}

/** Mensaje de error legible. */
fun errorText(t: Throwable): String = when {
    t is HttpException -> "HTTP ${t.code()}"
    t is SocketTimeoutException -> "Tiempo de espera agotado"
    t is ConnectException || t is UnknownHostException -> "No se puede conectar al servidor"
    else -> t.message ?: t.javaClass.simpleName
}
