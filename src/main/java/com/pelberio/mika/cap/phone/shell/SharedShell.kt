package com.pelberio.mika.cap.phone.shell

import com.pelberio.mika.core.shell.BuiltinShellStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The one helper everything shares; a hold on it starts it when it isn't running. */
class SharedShell(private val hub: HelperHub, private val engine: BuiltinShellEngine, private val scope: CoroutineScope) {
    fun acquire(): ShellBinding {
        if (engine.status.value != BuiltinShellStatus.Running) scope.launch { engine.start() }
        return ShellBinding(hub.shell)
    }

    /** The helper keeps running for the others that use it. */
    fun release() = Unit

    /** Drops the helper held now, so the next start runs a fresh one. */
    suspend fun reconnect() {
        hub.forget()
    }
}
