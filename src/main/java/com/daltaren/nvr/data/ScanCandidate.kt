/*
 * One scanned IP; absent fields decode as no mac and reachable true.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

@Serializable
data class ScanCandidate(
    val ip: String,
    val mac: String? = null,
    val reachable: Boolean = true,
)
