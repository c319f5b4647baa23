/*
 * Holds one event record for kotlinx serialization; the nullable fields default to null, so input
 * may omit them.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

@Serializable
data class EventItem(
    val camera: String,
    val date: String,
    val time: String,
    val label: String,
    val person_pct: Int? = null,
    val photo_url: String? = null,
    val clip_url: String? = null,
    val full_url: String? = null,
    val full_seconds: Int? = null,
)
