package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

/** Ultima version publicada de la APK. */
@Serializable
data class AppRelease(
    val versionCode: Int = 0,
    val versionName: String = "",
    val url: String = "",
    val notes: String = "",
)
