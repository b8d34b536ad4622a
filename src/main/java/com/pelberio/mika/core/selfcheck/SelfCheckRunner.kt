package com.pelberio.mika.core.selfcheck

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Runs every [SelfCheck] in order on [port], publishing each step in [state]. The device check is
 * judged from the facts; a check that throws fails with [Advice.Error]. Cancelling ends the run as
 * [SelfCheckState.Phase.Cancelled]; the port is released either way.
 */
class SelfCheckRunner(private val port: SelfCheckPort, private val clock: () -> Long = System::currentTimeMillis) {
    private val _state = MutableStateFlow(SelfCheckState())
    val state: StateFlow<SelfCheckState> = _state.asStateFlow()

    suspend fun run() {
        val started = clock()
        _state.value = SelfCheckState(SelfCheckState.Phase.Running)
        try {
            for (check in SelfCheck.entries) {
                set(check, CheckResult(check, CheckStatus.Running), started)
                val outcome = try {
                    if (check == SelfCheck.DEVICE) device(port.facts().also { f -> _state.update { it.copy(facts = f) } })
                    else port.check(check)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    CheckOutcome.fail("error ${e.javaClass.simpleName}", Advice.Error)
                }
                set(check, CheckResult(check, outcome.status, outcome.detail, outcome.advice), started)
            }
            _state.update { it.copy(phase = SelfCheckState.Phase.Done, elapsedMs = clock() - started) }
        } catch (e: CancellationException) {
            _state.update { s ->
                s.copy(
                    phase = SelfCheckState.Phase.Cancelled,
                    results = s.results.map { if (it.status == CheckStatus.Running) it.copy(status = CheckStatus.Pending) else it },
                    elapsedMs = clock() - started,
                )
            }
            throw e
        } finally {
            withContext(NonCancellable) { port.release() }
        }
    }

    private fun set(check: SelfCheck, result: CheckResult, started: Long) = _state.update { s ->
        s.copy(results = s.results.toMutableList().also { it[check.ordinal] = result }, elapsedMs = clock() - started)
    }

    /** The device passes unless phone control cannot be set up on it. */
    private fun device(f: DeviceFacts): CheckOutcome {
        val proof = "${f.modelName}, Android ${f.androidRelease} (SDK ${f.sdk})"
        return if (f.phoneControlUnavailable) CheckOutcome.fail("$proof; phone control unavailable", Advice.SetUpPhoneControl)
        else CheckOutcome.pass(proof)
    }
}
