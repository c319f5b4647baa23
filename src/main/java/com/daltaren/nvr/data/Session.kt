package com.daltaren.nvr.data

import okhttp3.MediaType.Companion.toMediaType

/** Nombre de la cookie de sesión. */
const val SESSION_COOKIE = "nvr_session"
/**
 * Shared media type for JSON request bodies, parsed once at load.
 */
internal val JSON_MEDIA = "application/json".toMediaType()
