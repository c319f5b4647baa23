/*
 * Serializable record whose fields both have defaults, so decoding succeeds when either is absent.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

@Serializable
data class Go2RtcInfo(
    val alive: Boolean = false,
    val url: String? = null,
)
