/*
 * Motion interval for a camera day; missing end or score decode as null.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

@Serializable
data class MotionMark(
    val id: Int,
    val started_at: String,
    val ended_at: String? = null,
    val score: Float? = null,
)
