/*
 * Carries one optional last_backup_at string, which decodes as null when the field is absent.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

@Serializable
data class SqliteInfo(
    val last_backup_at: String? = null,
)
