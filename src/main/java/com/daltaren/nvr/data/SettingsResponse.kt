/*
 * Holds decoded settings: a string-to-string group map, a SettingMeta schema list and untyped JSON
 * values; any missing field decodes as empty.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SettingsResponse(
    val groups: Map<String, String> = emptyMap(),
    val schema: List<SettingMeta> = emptyList(),
    val values: Map<String, JsonElement> = emptyMap(),
)
