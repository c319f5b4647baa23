package com.daltaren.nvr

import android.app.Application
import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.util.CrashLog
import com.daltaren.nvr.util.DebugLog

class NvrApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Capturar cualquier crash no controlado antes de arrancar nada mas
        // y volcar al log el crash de la sesion anterior, si lo hubo.
        CrashLog.install(this)
        // consume returns the previous session's crash once; null means there was none.
        CrashLog.consume(this)?.let { DebugLog.e("Crash anterior:\n$it") }
        // Built after the crash handler so failures while building it are also recorded.
        container = AppContainer(this)
    }
}
