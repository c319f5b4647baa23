package com.daltaren.nvr.ui.live

import androidx.compose.runtime.MutableState
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Blocking socket connect inside a suspend function; it runs on the caller's dispatcher, so the
 * caller picks the thread.
 */
private suspend fun isHostReachable(host: MutableState<String>, port: Int): Boolean {
    // Conexión TCP al puerto indicado, con 3 s de espera
    return runCatching {
        Socket().use { sock ->
            sock.connect(InetSocketAddress(host.value, port), 3000)
        }
        // Reached only if connect succeeds; any exception, including timeout or unresolved host,
        // becomes false.
        true
    }.getOrDefault(false)
}
