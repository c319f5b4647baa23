package com.daltaren.nvr.data

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Session recovery.
 *
 * When a request to the configured server comes back 401 we re-POST `/api/auth/login` with the
 * stored creds and replay the original request once. `/login` and `/me` are skipped so a bad password can't recurse, and we don't
 * retry the retry.
 *
 * Failure (no creds, or re-login rejected) → revert the user to the sign-in screen via [SessionBus].
 */
internal class AuthInterceptor(
    private val prefs: ServerPrefs,
    private val json: Json,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        val path = request.url.encodedPath
        // Login and me are excluded so that a rejected password never triggers another login
        // attempt.
        if (response.code != 401 || path.endsWith("/api/auth/login") || path.endsWith("/api/auth/me")) {
            return response
        }

        // Blocks the OkHttp thread for a single read of the stored config, which is acceptable
        // only because interceptors already run off the main thread.
        val config = runBlocking { prefs.config.firstOrNull() }
        if (config == null) return response  // not paired — nothing to recover
        // The stored credentials belong to the configured server alone: a 401 from any other host
        // or port is returned as it is.
        val server = config.apiBase.toHttpUrlOrNull()
        if (request.url.host != server?.host || request.url.port != server?.port) return response
        if (config.user.isBlank() || config.pass.isBlank()) {
            SessionBus.notifyExpired(); return response
        }

        val payload = json.encodeToString(LoginBody(config.user, config.pass)).toRequestBody(JSON_MEDIA)
        // Keeps the scheme, host and port of the failing request but swaps in the login path and
        // drops any query string.
        val relogin = Request.Builder()
            .url(request.url.newBuilder().encodedPath("/api/auth/login").query(null).build())
            .post(payload)
            .build()

        // OkHttp refuses a new proceed while the 401 is still open: keep a copy of its body, so the
        // caller can still read it, and close it before the re-login.
        val body401 = response.peekBody(Long.MAX_VALUE)
        response.close()
        // The login response body is only needed for its status, so it is closed here; the session
        // itself is assumed to be stored by whatever cookie handling the client has.
        val freshAuth = chain.proceed(relogin).use(Response::isSuccessful)
        if (!freshAuth) {
            // Re-login rejected — send the user back to sign-in.
            SessionBus.notifyExpired()
            return response.newBuilder().body(body401).build()
        }

        // Replays the original request once; this replay is not checked again, so a second 401 is
        // returned as-is.
        return chain.proceed(request)
    }
}
