package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

/** One recorded file of a camera's day. */
@Serializable
data class Segment(
    val file: String,
    val size_bytes: Long? = null,
    val duration_seconds: Int? = null,
)
