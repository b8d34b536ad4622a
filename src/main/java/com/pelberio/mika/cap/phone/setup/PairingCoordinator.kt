package com.pelberio.mika.cap.phone.setup

import android.content.Context
import com.pelberio.mika.cap.phone.shell.BuiltinShellEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * One pairing attempt while the setup shows the code step: looks for the pairing port, reads the
 * code off the screen ([PairingCodeReader]) or takes it typed in, on the page or into the
 * notification ([PairingNotifier]), and pairs. [repairing] marks a pairing asked for again after
 * the helper lost its pairing.
 */
class PairingCoordinator(
    private val app: Context,
    private val engine: BuiltinShellEngine,
    val scope: CoroutineScope,
) {
    private val _repairing = MutableStateFlow(false)
    val repairing: StateFlow<Boolean> = _repairing.asStateFlow()

    private var session: Job? = null

    @Synchronized
    fun begin() {
        if (session?.isActive == true) return
        session = scope.launch {
            launch { engine.discoverPairing() }
            PairingCodeReader.run(app, engine, this@PairingCoordinator)
        }
        PairingNotifier.show(app)
    }

    @Synchronized
    fun end() {
        session?.cancel()
        session = null
        PairingNotifier.cancel(app)
    }

    fun startRepair() {
        _repairing.value = true
        begin()
    }

    fun cancelRepair() {
        _repairing.value = false
        end()
    }

    fun submit(code: String, port: Int?) {
        scope.launch { pair(code, port) }
    }

    suspend fun pair(code: String, port: Int?) {
        engine.pair(code, port)
        if (engine.paired) {
            _repairing.value = false
            end()
        } else if (session?.isActive == true) {
            // Posted again, so a reply typed into it is answered and the next code can be typed.
            PairingNotifier.show(app)
        }
    }
}
