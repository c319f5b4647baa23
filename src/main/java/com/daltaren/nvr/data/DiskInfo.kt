/*
 * Serializable disk-space snapshot where every property has a default, so absent keys decode to
 * those values.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

@Serializable
data class DiskInfo(
    val total_bytes: Long = 0,
    val free_bytes: Long = 0,
    val free_pct: Double = 0.0,
    val warn_threshold_pct: Int = 15,
    val last_disk_warning_at: String? = null,
)
