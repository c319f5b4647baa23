package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

/**
 * Per-camera ffmpeg health status.
 */
@Serializable
data class CameraHealth(
    val id: Int,
    val name: String,
    val enabled: Boolean = true,
    val ffmpeg_alive: Boolean = false,
    val last_segment_written_at: String? = null,
    val seconds_since_last_segment: Double? = null,
    val last_error_message: String? = null,
    val status: String = "ok",
)
