package com.pelberio.mika.core.selfcheck

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The self-check runs every check on its port and reports them. */
class SelfCheckRunnerTest {
    private class Port(private val hold: CompletableDeferred<Unit>? = null) : SelfCheckPort {
        var released = 0
        override suspend fun facts() = DeviceFacts("Pixel", "Pixel 8", "15", 35, listOf("arm64-v8a"), 8L shl 30,
            1080, 2400, true, "1.0.0", "6add34b", true, false)
        override suspend fun check(check: SelfCheck): CheckOutcome = when (check) {
            SelfCheck.HELPER -> CheckOutcome.fail("not running", Advice.SetUpPhoneControl)
            SelfCheck.SANDBOX -> { hold?.await(); error("boom") }
            else -> CheckOutcome.pass("ok")
        }
        override suspend fun release() { released++ }
    }

    @Test
    fun everyCheckIsRunAndTheReportNamesEachResult() = runBlocking {
        val port = Port()
        val runner = SelfCheckRunner(port)
        runner.run()
        val state = runner.state.value
        assertEquals(SelfCheckState.Phase.Done, state.phase)
        assertEquals(CheckStatus.Pass, state.of(SelfCheck.DEVICE).status)
        assertEquals(CheckResult(SelfCheck.HELPER, CheckStatus.Fail, "not running", Advice.SetUpPhoneControl), state.of(SelfCheck.HELPER))
        assertEquals(Advice.Error, state.of(SelfCheck.SANDBOX).advice)
        assertEquals(1, port.released)
        val report = SelfCheckReport.render(state)
        assertTrue(report, "Device: Pixel 8, Android 15 (SDK 35), arm64-v8a, RAM 8.0 GB, 1080x2400" in report)
        assertTrue(report, "3 helper: FAIL — not running" in report)
        assertTrue(report, "10 pass, 0 partial, 2 fail, 0 skipped" in report)
    }

    @Test
    fun aCancelledRunEndsCancelledAndGivesBackThePort() = runBlocking {
        val port = Port(CompletableDeferred())
        val runner = SelfCheckRunner(port)
        val job = launch { runner.run() }
        while (runner.state.value.of(SelfCheck.SANDBOX).status != CheckStatus.Running) yield()
        job.cancel()
        job.join()
        assertEquals(SelfCheckState.Phase.Cancelled, runner.state.value.phase)
        assertEquals(CheckStatus.Pending, runner.state.value.of(SelfCheck.SANDBOX).status)
        assertEquals(1, port.released)
    }
}
