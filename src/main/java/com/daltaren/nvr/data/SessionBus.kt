package com.daltaren.nvr.data

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Bus de eventos de sesión expirada.
 */
object SessionBus {
    /**
     * One slot of extra buffer lets tryEmit succeed without suspending. If that slot is already
     * full, the event is dropped.
     */
    val expired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    fun notifyExpired() { expired.tryEmit(Unit) }
}
