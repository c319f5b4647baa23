package com.daltaren.nvr.util

/** Extension form of [errorText], for callers that write `e.errorText()`. */
fun Throwable.errorText(): String = errorText(this)
