/*
 * Holds one camera's settings as a serializable data class, with every field except name and
 * rtsp_url falling back to its default when absent.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails if name or rtsp_url is missing, since neither has a default.
 */
@Serializable
data class CameraIn(
    val name: String,
    val rtsp_url: String,
    val sub_rtsp_url: String? = null,
    val mac_address: String? = null,
    val enabled: Boolean = true,
    val recording_enabled: Boolean = true,
    val live_quality: String = "main",
    val recording_quality: String = "main",
    val audio_enabled: Boolean = true,
    val retention_days: Int = 5,
    val motion_detection_enabled: Boolean = false,
    val telegram_enabled: Boolean = false,
    val telegram_hour_from: Int? = null,
    val telegram_hour_to: Int? = null,
)
