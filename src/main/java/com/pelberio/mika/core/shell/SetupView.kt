package com.pelberio.mika.core.shell

/** What the setup wizard shows, as [PhoneSetupFlow.view] worked it out. */
data class SetupView(
    val phase: SetupPhase,
    val marks: Map<SetupStep, StepMark>,
    val current: SetupStep?,
    val failure: BuiltinShellStatus.Failed? = null,
    val portFound: Boolean = false,
    val notifyIssue: PairingNotifyIssue? = null,
    /** Accessibility is on at the pairing-code step, so the code is read off the screen. */
    val canOpenAccessibility: Boolean = false,
    /** Restricted settings may block the accessibility step: App info opens the way. */
    val canOpenRestrictedSettings: Boolean = false,
    val suspect: SetupSuspect? = null,
    val usbFallback: Boolean = false,
    val restart: HelperRestart = HelperRestart.None,
    val revisiting: Boolean = false,
) {
    val autoRead: Boolean get() = canOpenAccessibility
    val showAppInfo: Boolean get() = canOpenRestrictedSettings

    /** Pairing needs notifications that are off (a lowered channel still shows the code). */
    val needsNotifications: Boolean
        get() = notifyIssue == PairingNotifyIssue.NotificationsOff || notifyIssue == PairingNotifyIssue.ChannelOff
}

/** A phone switch suspected of the failure; [unreadable] when Mika could not read it. */
data class SetupSuspect(val step: SetupStep, val unreadable: Boolean)
