package com.daltaren.nvr.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Preferences del server y persistencia de credenciales.
 * Backed en un Preferences DataStore ([dataStore]).
 */
class ServerPrefs(private val ctx: Context) {

    private object K {
        val host     = stringPreferencesKey("host")
        val apiPort  = stringPreferencesKey("apiPort")
        val rtspPort = stringPreferencesKey("rtspPort")
        val user     = stringPreferencesKey("user")
        val pass     = stringPreferencesKey("pass")
        val remember = booleanPreferencesKey("remember")
        val cookie   = stringPreferencesKey("cookie")      // sesión web cookie-based
    }

    /**
     * Missing or non-numeric ports fall back to 8088 and 8554, so a stored "abc" reads back as
     * 8088. Remember defaults to true when never saved.
     */
    val config: Flow<ServerConfig> = ctx.dataStore.data.map { p ->
        ServerConfig(
            host     = p[K.host] ?: "",
            apiPort  = p[K.apiPort]?.toIntOrNull() ?: 8088,
            rtspPort = p[K.rtspPort]?.toIntOrNull() ?: 8554,
            user     = p[K.user] ?: "",
            pass     = p[K.pass] ?: "",
            remember = p[K.remember] ?: true,
        )
    }

    /** Cookie de sesión web actual, o null sin sesión guardada. */
    val cookie: Flow<String?> = ctx.dataStore.data.map { it[K.cookie] }

    /**
     * All fields are written in one edit, so readers never see a half-saved config.
     */
    suspend fun save(c: ServerConfig) {
        ctx.dataStore.edit { p ->
            p[K.host]     = c.host.trim()
            // Ports are stored as strings, and config parses them back with toIntOrNull.
            p[K.apiPort]  = c.apiPort.toString()
            p[K.rtspPort] = c.rtspPort.toString()
            // "Recordar credenciales": si está desactivado, no persistir user/pass.
            p[K.user]     = if (c.remember) c.user else ""
            // With remember off, both credentials are overwritten with empty strings, so a later
            // read yields empty user and pass rather than the old values.
            p[K.pass]     = if (c.remember) c.pass else ""
            p[K.remember] = c.remember
        }
    }

    /** Olvida la conexión guardada, las credenciales y la cookie. */
    suspend fun clear() {
        ctx.dataStore.edit { it.clear() }
    }

    /** Guarda (o borra si es vacía/null) la cookie de sesión web. */
    suspend fun saveCookie(value: String?) {
        // A null or blank value removes the key, so the cookie flow emits null instead of an empty
        // string.
        ctx.dataStore.edit { p ->
            if (value.isNullOrBlank()) p.remove(K.cookie) else p[K.cookie] = value
        }
    }
}
