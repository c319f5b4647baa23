package com.daltaren.nvr.data

/** Conexión al NVR: host, puertos de la API y RTSP, y credenciales. */
data class ServerConfig(
    val host: String = "",
    val apiPort: Int = 8088,
    val rtspPort: Int = 8554,
    val user: String = "",
    val pass: String = "",
    val remember: Boolean = true,
) {
    /** Base URL of the REST API, with a trailing slash; a blank host still gives a valid URL. */
    val apiBase: String get() = "http://${host.ifBlank { "localhost" }}:$apiPort/"

    fun rtspUrl(name: String): String = "rtsp://$host:$rtspPort/$name"
}
