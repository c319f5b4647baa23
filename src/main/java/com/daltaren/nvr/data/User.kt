/*
 * Holds a user's id, username and role as a kotlinx-serializable value.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

@Serializable
data class User(val id: Int, val username: String, val role: String)
