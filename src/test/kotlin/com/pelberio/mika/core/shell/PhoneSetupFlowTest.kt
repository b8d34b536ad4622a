package com.pelberio.mika.core.shell

import org.junit.Assert.assertEquals
import org.junit.Test

class PhoneSetupFlowTest {
    private fun inputs(status: BuiltinShellStatus, missing: Boolean) = SetupInputs(
        true, null, status, PairingDiscovery.Idle, true, PairingChannelHealth.Ok, false, true, true,
        false, false, emptySet(), null, missing, 0, false, HelperRestart.None, missing,
    )

    /** Without developer settings nor wireless debugging the wizard is unavailable, unless the helper already runs. */
    @Test
    fun unavailableOnlyWithoutWirelessAndHelper() {
        assertEquals(SetupPhase.Unavailable, PhoneSetupFlow.view(inputs(BuiltinShellStatus.NotPaired, true)).phase)
        assertEquals(SetupPhase.Success, PhoneSetupFlow.view(inputs(BuiltinShellStatus.Running, true)).phase)
        assertEquals(SetupStep.PairingCode, PhoneSetupFlow.view(inputs(BuiltinShellStatus.NotPaired, false)).current)
    }

    /** A code on the pairing dialog is tried once, only with a port and while pairing is needed. */
    @Test
    fun pairingDialogIsReadAndTriedOnce() {
        val reading = PairingScreen.read(listOf("Pair with device", "Wi-Fi pairing code", "482 913", "IP address & Port", "pixel.lan:37199"))!!
        assertEquals(PairingScreenReading("482913", 37199), reading)
        assertEquals(PairingScreen.Attempt("482913", 37199), PairingScreen.attempt(reading, false, BuiltinShellStatus.NotPaired, emptySet()))
        assertEquals(null, PairingScreen.attempt(reading, false, BuiltinShellStatus.NotPaired, setOf("482913")))
        assertEquals(null, PairingScreen.attempt(reading.copy(port = null), false, BuiltinShellStatus.NotPaired, emptySet()))
        assertEquals(null, PairingScreen.attempt(reading, true, BuiltinShellStatus.Running, emptySet()))
    }

    /** Only the shell-run helper of this APK, claiming its own uid and pid, may hand off its binder. */
    @Test
    fun helperHandoffChecksTheCaller() {
        val apk = "/data/app/mika/base.apk"
        assertEquals(null, HelperHandoff.check(2000, 77, 2000, 77, apk, apk, true))
        assertEquals(HelperHandoff.Reject.NotShell, HelperHandoff.check(10123, 77, 10123, 77, apk, apk, true))
        assertEquals(HelperHandoff.Reject.IdentityMismatch, HelperHandoff.check(2000, 77, 2000, 78, apk, apk, true))
        assertEquals(HelperHandoff.Reject.ApkMismatch, HelperHandoff.check(2000, 77, 2000, 77, "/data/local/tmp/x.apk", apk, true))
    }
}
