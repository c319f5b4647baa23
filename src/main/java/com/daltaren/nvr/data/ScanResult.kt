/*
 * Scan of one subnet; missing candidates decode as an empty list.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

@Serializable
data class ScanResult(
    val subnet: String,
    val candidates: List<ScanCandidate> = emptyList(),
)
