package com.daltaren.nvr.data

import android.content.Context
import coil.ImageLoader
import com.daltaren.nvr.util.DebugLog
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Crea y mantiene el cliente Retrofit apuntando al servidor configurado.
 * El OkHttpClient es compartido (sesion + cookie) y coherente con Coil.
 */
class ApiProvider(private val ctx: Context, val prefs: ServerPrefs) {

    /** Json compartido por Retrofit y el interceptor de autenticacion. */
    val json: Json = Json {
        // Unknown or null-omitted fields in server replies are tolerated instead of failing the
        // decode.
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    val cookieJar = PersistentCookieJar(prefs)

    /**
     * OkHttp reads a zero timeout as no limit, so only connect (8 s) and read (30 s) bound a call;
     * long downloads are not cut off.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor(AuthInterceptor(prefs, json))
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS) // sin limite total por llamada
        .build()

    /**
     * Cliente aparte de SONDEO para el descubrimiento Wi-Fi. Comparte la
     * sesion/cookie del [client] pero con un readTimeout largo.
     */
    val scanClient: OkHttpClient = client.newBuilder()
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

    /** Loader de imagenes compartido, sobre el mismo [client]. */
    val imageLoader: ImageLoader = ImageLoader.Builder(ctx)
        .okHttpClient(client)
        // Ignora las cabeceras de cache que envie el servidor.
        .respectCacheHeaders(false)
        .crossfade(false)
        .build()

    /**
     * Starts on the default ServerConfig so api is never unset; useServer swaps in a new instance
     * later.
     */
    private val _api = MutableStateFlow(build(ServerConfig().apiBase))
    val api: StateFlow<NvrApi> = _api

    @Volatile
    var base: String = ServerConfig().apiBase
        private set

    internal fun build(baseUrl: String): NvrApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(
            json.asConverterFactory(JSON_MEDIA),
        )
        .build()
        .create(NvrApi::class.java)

    /**
     * Order matters: base and cookies are set before the new api is published, so a caller seeing
     * the new api also gets the matching cookie and scanApi base.
     */
    fun useServer(cfg: ServerConfig, cookie: String?) {
        base = cfg.apiBase
        cookieJar.restore(cookie)
        _api.value = build(cfg.apiBase)
        DebugLog.i("Servidor = ${cfg.apiBase}")
    }

    /** API con el [scanClient] de sondeo (misma sesion/cookie), para el Wi-Fi. */
    fun scanApi(): NvrApi = Retrofit.Builder()
        .baseUrl(base)
        .client(scanClient)
        .addConverterFactory(json.asConverterFactory(JSON_MEDIA))
        .build()
        .create(NvrApi::class.java)
}
