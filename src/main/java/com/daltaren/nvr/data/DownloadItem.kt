/*
 * Serializable entry for one downloadable file, where only file is required when decoding.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

@Serializable
data class DownloadItem(
    val file: String,
    val size_bytes: Long = 0,
    val mtime: Long = 0,
)
