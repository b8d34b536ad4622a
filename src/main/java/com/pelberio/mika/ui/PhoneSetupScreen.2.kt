package com.pelberio.mika.ui

import com.pelberio.mika.cap.phone.setup.PairingCoordinator
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.settings.SystemStatus

// Handlers that map a chosen setup step, fix or status to the matching navigation action.

private fun onSetupStepSelected(onFix: (Fix) -> Unit, coordinator: PairingCoordinator, step: SetupStep) {
    when (step) {
        SetupStep.DeveloperOptions -> onFix(Fix.OpenAboutPhone)
        SetupStep.UsbDebugging -> onFix(Fix.OpenUsbDebugging)
        SetupStep.Accessibility -> onFix(Fix.OpenAccessibility)
        // This step opens developer options; only PairingCode opens wireless debugging.
        SetupStep.WirelessDebugging -> onFix(Fix.OpenDeveloperOptions)
        SetupStep.PairingCode -> {
            // Start listening for the pairing code before leaving for the system settings.
            coordinator.begin()
            onFix(Fix.OpenWirelessDebugging)
        }
        // Connect maps to no navigation action, so selecting it does nothing.
        SetupStep.Connect -> Unit
    }
}

private fun onFixSelected(
    onFix: (Fix) -> Unit,
    coordinator: PairingCoordinator,
    onRunUsbCommand: () -> Unit,
    fix: BuiltinShellFix,
) {
    when (fix) {
        BuiltinShellFix.Retry -> onFix(Fix.RetryPhoneHelper)
        BuiltinShellFix.RePair -> {
            // As with the PairingCode step, begin runs before the wireless debugging screen opens
            // so the coordinator is already listening.
            coordinator.begin()
            onFix(Fix.OpenWirelessDebugging)
        }
        BuiltinShellFix.OpenWifi -> onFix(Fix.OpenWifi)
        BuiltinShellFix.OpenWirelessDebugging -> onFix(Fix.OpenWirelessDebugging)
        BuiltinShellFix.RunUsbCommand -> onRunUsbCommand()
    }
}

private fun channelForStatus(onFix: (Fix) -> Unit, status: SystemStatus) {
    // The attention channel is opened whenever attention is lowered; otherwise the result channel
    // is.
    onFix(if (status.attentionLowered) Fix.OpenAttentionChannel else Fix.OpenResultChannel)
}
