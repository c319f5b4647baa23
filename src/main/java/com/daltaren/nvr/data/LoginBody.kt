/*
 * Carries the username and password as the JSON body of the login call.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginBody(
    val username: String,
    val password: String,
)
