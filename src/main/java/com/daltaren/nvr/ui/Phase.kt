package com.daltaren.nvr.ui

/**
 * Four setup phases, declared in order; private, so only this file can use them.
 */
private enum class Phase { Loading, Server, Login, Ready }
