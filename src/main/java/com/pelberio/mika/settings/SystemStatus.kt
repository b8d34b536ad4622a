package com.pelberio.mika.settings

import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.PairingChannelHealth

/** What the phone's setup looks like right now, as the settings and setup pages read it. */
data class SystemStatus(
    val accessibility: AccessibilityState,
    val notificationsAllowed: Boolean,
    /** The channel that asks for the user's attention does not pop up. */
    val attentionLowered: Boolean,
    /** The channel that reports finished tasks does not pop up. */
    val resultLowered: Boolean,
    val builtinShell: BuiltinShellStatus,
    val helperRestart: HelperRestart,
    val sdkInt: Int,
    val developerOptions: Boolean,
    val wirelessDebugging: Boolean,
    val pairingChannel: PairingChannelHealth,
    val usbDebugging: Boolean,
    val restrictedSettings: Boolean,
    val wirelessDebuggingMissing: Boolean,
    val developerSettingsMissing: Boolean,
)
