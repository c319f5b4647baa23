package com.daltaren.nvr.ui

/**
 * Four setup phases, declared in order; internal, so AppNav can use them.
 */
internal enum class Phase { Loading, Server, Login, Ready }
