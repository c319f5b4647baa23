package com.daltaren.nvr.data

import android.content.Context
import coil.ImageLoader
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement
import retrofit2.HttpException

class AppContainer(context: Context) {
    val prefs = ServerPrefs(context.applicationContext)
    val provider = ApiProvider(context.applicationContext, prefs)

    private val _serverConfig = MutableStateFlow(ServerConfig())
    /**
     * Exposed as mutable: writing here alone leaves the provider on the old server; applyServer
     * updates both.
     */
    val serverConfig: MutableStateFlow<ServerConfig> get() = _serverConfig

    val urls = Urls { _serverConfig.value }
    val api: NvrApi get() = provider.api.value

    val imageLoader: ImageLoader get() = provider.imageLoader

    /** Aplica el servidor y la cookie dados. */
    fun applyServer(cfg: ServerConfig, cookie: String?) {
        // Urls reads this flow lazily, so URLs change at the same moment the API client does.
        _serverConfig.value = cfg
        provider.useServer(cfg, cookie)
    }

    /**
     * Calls health() on host:port without switching the app to that server; returns what the
     * server answered and throws on failure.
     */
    suspend fun apiProbe(host: String, port: Int): JsonElement? {
        val r = provider.build(ServerConfig(host, port).apiBase).health()
        if (!r.isSuccessful) throw HttpException(r)
        return r.body()
    }
}
