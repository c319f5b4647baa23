@file:JvmName("DebugLogKt")

package com.daltaren.nvr.util

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/** Mensaje de error legible. */
fun errorText(t: Throwable): String = when {
    // Order matters: timeouts and connection failures are checked before falling back to the raw
    // message.
    t is HttpException -> "HTTP ${t.code()}"
    t is SocketTimeoutException -> "Tiempo de espera agotado"
    // Falls back to the class name when the exception carries no message.
    t is ConnectException || t is UnknownHostException -> "No se puede conectar al servidor"
    else -> t.message ?: t.javaClass.simpleName
}
