@file:JvmName("DiagnosticsCollectorKt")

package com.pelberio.mika.about

import com.pelberio.mika.core.shell.PairingDiscovery
import com.pelberio.mika.core.shell.SetupInputs
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.SystemStatus

/**
 * Builds [SetupInputs] from this status plus the setup state that the status
 * itself does not carry.
 */
fun SystemStatus.setupInputs(
    discovery: PairingDiscovery,
    repair: Boolean,
    accessibilitySkipped: Boolean = false,
    confirmed: Set<SetupStep> = emptySet(),
    revisit: SetupStep? = null,
    stalledMs: Long = 0L,
    usbAsked: Boolean = false,
): SetupInputs =
    SetupInputs(
        developerOptions,
        wirelessDebugging,
        builtinShell,
        discovery,
        notificationsAllowed,
        pairingChannel,
        repair,
        usbDebugging,
        accessibility == AccessibilityState.On,
        accessibilitySkipped,
        restrictedSettings,
        confirmed,
        revisit,
        wirelessDebuggingMissing,
        stalledMs,
        usbAsked,
        helperRestart,
        developerSettingsMissing,
    )
