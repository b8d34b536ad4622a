package com.pelberio.mika.core.shell

/** Everything [PhoneSetupFlow.view] looks at; null switches are ones the phone would not let Mika read. */
data class SetupInputs(
    val developerOptions: Boolean,
    val wirelessDebugging: Boolean?,
    val status: BuiltinShellStatus,
    val discovery: PairingDiscovery,
    val notificationsAllowed: Boolean,
    val pairingChannel: PairingChannelHealth,
    val repair: Boolean,
    val usbDebugging: Boolean,
    val accessibility: Boolean,
    val accessibilitySkipped: Boolean,
    val restrictedSettings: Boolean,
    val confirmed: Set<SetupStep>,
    val revisit: SetupStep?,
    val wirelessMissing: Boolean,
    val stalledMs: Long,
    val usbAsked: Boolean,
    val restart: HelperRestart,
    val developerSettingsMissing: Boolean,
)
