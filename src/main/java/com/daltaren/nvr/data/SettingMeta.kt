package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

/** One server setting: its key, label, type ("bool", "int", "string"…) and group key. */
@Serializable
data class SettingMeta(
    val key: String,
    val label: String = key,
    val type: String = "string",
    val group: String = "",
)
