/*
 * Holds a serializable diagnostics snapshot of version, clock, disk, SQLite, go2rtc and camera
 * health.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any of these keys still decodes.
 */
@Serializable
data class Diagnostics(
    val version: String? = null,
    val now_utc: String? = null,
    val disk: DiskInfo = DiskInfo(),
    val sqlite: SqliteInfo = SqliteInfo(),
    val go2rtc: Go2RtcInfo = Go2RtcInfo(),
    val cameras: List<CameraHealth> = emptyList(),
)
