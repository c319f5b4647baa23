/*
 * Keeps the session cookie in memory for OkHttp, writing each received value through to
 * ServerPrefs and replaying it on every request; the jar never reads prefs itself, so only restore
 * or a response sets it.
 */
package com.daltaren.nvr.data

import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** Persists the nvr_session cookie and exposes it as a raw header. */
class PersistentCookieJar(private val prefs: ServerPrefs) : CookieJar {
    @Volatile private var value: String? = null

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.firstOrNull { it.name == SESSION_COOKIE }?.let {
            value = it.value
            runBlocking { prefs.saveCookie(it.value) }
        }
    }
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val v = value ?: return emptyList()
        // Domain is copied from the request host, so the one value is sent to whatever host is
        // called.
        return listOf(Cookie.Builder().name(SESSION_COOKIE).value(v).domain(url.host).path("/").build())
    }

    /**
     * Blank input is treated as no cookie.
     */
    fun restore(v: String?) { value = v?.takeIf { it.isNotBlank() } }
    fun clear() { value = null; runBlocking { prefs.saveCookie(null) } }
    fun rawHeader(): String? = value?.let { "$SESSION_COOKIE=$it" }
}
