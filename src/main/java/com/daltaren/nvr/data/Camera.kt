/*
 * Describes one camera as a serializable record of stream URLs, recording, motion and notification
 * settings, and last-seen status.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding and then take those defaults.
 */
@Serializable
data class Camera(
    val id: Int,
    val name: String,
    val rtsp_url: String? = null,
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
    val last_seen_at: String? = null,
    val last_segment_written_at: String? = null,
    val last_error_message: String? = null,
) {
    /**
     * A null, empty or whitespace-only sub_rtsp_url all count as no sub-stream.
     */
    val hasSub get() = !sub_rtsp_url.isNullOrBlank()
}
