/*
 * Wraps settings values as untyped JSON elements keyed by string; a missing field decodes as an
 * empty map.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SettingsValues(
    val values: Map<String, JsonElement> = emptyMap(),
)
