package com.pelberio.mika.core.shell

/**
 * Pairing-setup wizard logic. Pure: every input, including how long the wizard has been
 * stalled, comes in through [SetupInputs], and the result is an immutable [SetupView].
 */
object PhoneSetupFlow {

    /** A state unchanged for this long counts as stalled. */
    const val STALL_MS = 45_000L

    /** Steps the user can go back to. [SetupStep.Connect] is never a revisit target. */
    val REVISITABLE: Set<SetupStep> = SetupStep.entries.toSet() - SetupStep.Connect

    /** Steps the user can mark as done themselves. */
    val CONFIRMABLE: Set<SetupStep> = setOf(
        SetupStep.DeveloperOptions,
        SetupStep.UsbDebugging,
        SetupStep.WirelessDebugging,
    )

    /** Failures after which the USB fallback is offered. */
    private val USB_FAILURES = setOf(
        BuiltinShellFailure.PairingWindowClosed,
        BuiltinShellFailure.ConnectFailed,
        BuiltinShellFailure.UsbHelperStopped,
    )

    /** Failures a wrong switch on the phone could cause; these get a [SetupSuspect]. */
    private val SWITCH_RELATED = setOf(
        BuiltinShellFailure.PairingWindowClosed,
        BuiltinShellFailure.ConnectFailed,
        BuiltinShellFailure.Unknown,
    )

    /** Steps marked skipped when the helper was restarted over USB. */
    private val WIRELESS_STEPS = setOf(SetupStep.WirelessDebugging, SetupStep.PairingCode)

    fun view(i: SetupInputs): SetupView {
        if (unavailable(i)) {
            // Every step stays to do; the restart is carried through like on every other view.
            return SetupView(
                SetupPhase.Unavailable,
                SetupStep.entries.associateWith { StepMark.Todo },
                current = null,
                restart = i.restart,
            )
        }
        // usbFallback is computed from the finished view, including any revisit, so it sees the
        // phase, failure and suspect that steps settled on.
        val view = steps(i)
        return view.copy(
            usbFallback = usbFallback(view, i),
            restart = i.restart,
        )
    }

    /** True when both the developer settings and wireless debugging are missing, no restart is
     *  pending and the shell is neither running nor connecting. */
    fun unavailable(developerSettingsMissing: Boolean, wirelessMissing: Boolean, status: BuiltinShellStatus, restart: HelperRestart): Boolean =
        developerSettingsMissing && wirelessMissing && restart == HelperRestart.None &&
            status != BuiltinShellStatus.Running &&
            status != BuiltinShellStatus.Connecting

    fun unavailable(i: SetupInputs): Boolean =
        unavailable(i.developerSettingsMissing, i.wirelessMissing, i.status, i.restart)

    /**
     * The step at which the wizard may stall: Working (connect), the wireless-debugging guide,
     * or the pairing-code guide while no port has been found. Null elsewhere.
     */
    fun stallPoint(v: SetupView): SetupStep? = when {
        // Working is checked first, so a connecting view stalls at Connect whatever step is
        // current.
        v.phase == SetupPhase.Working -> SetupStep.Connect
        v.phase == SetupPhase.Guide && v.current == SetupStep.WirelessDebugging ->
            SetupStep.WirelessDebugging
        v.phase == SetupPhase.Guide && v.current == SetupStep.PairingCode && !v.portFound ->
            SetupStep.PairingCode
        else -> null
    }

    /**
     * The USB alternative is offered when the wizard is past the phone-side settings and
     * wireless is missing or USB was asked for, after a failure USB can address, when the
     * wireless-debugging switch is suspected, or when the wizard has stalled long enough.
     * Never on success.
     */
    private fun usbFallback(v: SetupView, i: SetupInputs): Boolean {
        if (v.phase == SetupPhase.Success) return false
        // The >= compares SetupStep by declaration order, so any step declared after
        // WirelessDebugging also counts as past the phone settings.
        val beyondPhoneSettings = (v.phase == SetupPhase.Working ||
            (v.current?.let { it >= SetupStep.WirelessDebugging } ?: false)) &&
            (i.wirelessMissing || i.usbAsked)
        // && binds tighter than ||, so the stall term needs both a stall point and stalledMs of at
        // least 45 000; 44 999 ms does not count.
        val failureWithoutUsb = (v.failure?.reason in USB_FAILURES) ||
            (v.phase == SetupPhase.Failed && v.suspect?.step == SetupStep.WirelessDebugging) ||
            stallPoint(v) != null && i.stalledMs >= STALL_MS
        return beyondPhoneSettings || failureWithoutUsb
    }

    // ---- internals ----

    private fun steps(i: SetupInputs): SetupView {
        // With repair set, a Running shell becomes NotPaired, so the pairing-code guide shows
        // instead of Success.
        val effective = effectiveStatus(i.status, i.repair)
        // done equal to the number of entries puts every ordinal below it, so every step is Done
        // or Skipped and none is Current.
        if (effective == BuiltinShellStatus.Running) return SetupView(
            SetupPhase.Success,
            marks(SetupStep.entries.size, i),
            null,
        )
        val derived = natural(i, effective)
        // A revisit is ignored while connecting, and while the guide still sits before the
        // requested step.
        val target = i.revisit?.takeIf { it in REVISITABLE && effective != BuiltinShellStatus.Connecting }
            ?: return derived
        // Failed and Working views are always replaced by the revisit target; a Guide view is
        // replaced only when its step is not declared before the target.
        if (derived.phase == SetupPhase.Guide && derived.current != null && derived.current < target) return derived
        // Only the old Current mark is demoted, so the target is the single Current step and
        // Failed marks stay.
        val demoted = derived.marks.mapValues { (_, m) -> if (m == StepMark.Current) StepMark.Todo else m }
        return guide(target, i).copy(marks = demoted + (target to StepMark.Current), revisiting = true)
    }

    /**
     * The check order is the gating order: a phone setting seen off shows its guide even while the
     * shell is connecting.
     */
    private fun natural(i: SetupInputs, effective: BuiltinShellStatus): SetupView {
        // Phone settings seen off gate the wizard in order.
        if (blocks(SetupStep.DeveloperOptions, i)) return guide(SetupStep.DeveloperOptions, i)
        if (blocks(SetupStep.UsbDebugging, i)) return guide(SetupStep.UsbDebugging, i)
        if (blocks(SetupStep.Accessibility, i)) return guide(SetupStep.Accessibility, i)

        if (effective == BuiltinShellStatus.Connecting) return working(i)
        // The USB helper stopped: the connect step fails.
        if (effective is BuiltinShellStatus.Failed && effective.reason == BuiltinShellFailure.UsbHelperStopped) {
            return SetupView(
                SetupPhase.Failed,
                marks(SetupStep.Connect.ordinal, i, at = SetupStep.Connect, mark = StepMark.Failed),
                SetupStep.Connect,
                effective,
            )
        }
        // Wireless debugging off (or unknown while the status says off) and not confirmed by the user.
        val wirelessConfirmed = SetupStep.WirelessDebugging in i.confirmed
        // A null wireless state with any status other than WirelessDebuggingOff passes, because
        // nothing contradicts it.
        if (!wirelessConfirmed && (i.wirelessDebugging == false ||
                (i.wirelessDebugging == null && effective == BuiltinShellStatus.WirelessDebuggingOff))
        ) {
            return guide(SetupStep.WirelessDebugging, i)
        }

        return when (effective) {
            BuiltinShellStatus.WirelessDebuggingOff -> {
                // The user confirmed the switch but the status still says off: connect fails
                // and the switch is suspected.
                if (wirelessConfirmed && i.wirelessDebugging != true) {
                    SetupView(
                        SetupPhase.Failed,
                        marks(SetupStep.Connect.ordinal, i, at = SetupStep.Connect, mark = StepMark.Failed),
                        SetupStep.Connect,
                        suspect = SetupSuspect(SetupStep.WirelessDebugging, unreadable = i.wirelessDebugging == null),
                    )
                } else working(i)
            }
            // Running returns early in steps and Connecting returns at the Connecting check above;
            // error() throws IllegalStateException if either is reached.
            BuiltinShellStatus.Running -> error("handled above")
            BuiltinShellStatus.Connecting -> error("handled above")
            BuiltinShellStatus.NotPaired -> guide(SetupStep.PairingCode, i)
            is BuiltinShellStatus.Failed -> {
                val stuck = when {
                    // Pairing-time failures and those fixed by re-pairing fail the PairingCode
                    // step; all others fail Connect.
                    effective.reason.duringPairing || effective.fix == BuiltinShellFix.RePair ->
                        SetupStep.PairingCode
                    else -> SetupStep.Connect
                }
                SetupView(
                    SetupPhase.Failed,
                    marks(stuck.ordinal, i, at = stuck, mark = StepMark.Failed),
                    stuck,
                    effective,
                    portFound = (stuck == SetupStep.PairingCode &&
                        i.discovery is PairingDiscovery.Found),
                    notifyIssue = notifyIssue(stuck, i),
                    canOpenAccessibility = stuck == SetupStep.PairingCode && i.accessibility,
                    suspect = if (effective.reason in SWITCH_RELATED) suspect(i) else null,
                )
            }
        }
    }

    /** Connect is never a guide step; the wizard just shows it working. */
    private fun working(i: SetupInputs): SetupView = SetupView(
        SetupPhase.Working,
        marks(SetupStep.Connect.ordinal, i, at = SetupStep.Connect),
        null,
    )

    /** A step gates the wizard only when it is seen off, the user has not confirmed it, and
     *  (for accessibility) the user has not skipped it. */
    private fun blocks(step: SetupStep, i: SetupInputs): Boolean =
        detected(step, i) == false && step !in i.confirmed &&
            (step != SetupStep.Accessibility || !i.accessibilitySkipped)

    /** What Mika detected for [step]; null where nothing can be detected. */
    fun detected(step: SetupStep, i: SetupInputs): Boolean? = when (step) {
        SetupStep.DeveloperOptions -> i.developerOptions
        SetupStep.UsbDebugging -> i.usbDebugging
        SetupStep.Accessibility -> i.accessibility
        SetupStep.WirelessDebugging -> i.wirelessDebugging
        SetupStep.PairingCode, SetupStep.Connect -> null
    }

    private fun suspect(i: SetupInputs): SetupSuspect? = when {
        // Developer options are checked first, so they are suspected ahead of wireless debugging.
        !i.developerOptions -> SetupSuspect(SetupStep.DeveloperOptions, unreadable = false)
        i.wirelessDebugging != true -> SetupSuspect(
            SetupStep.WirelessDebugging,
            unreadable = i.wirelessDebugging == null,
        )
        else -> null
    }

    private fun guide(step: SetupStep, i: SetupInputs): SetupView {
        return SetupView(
            SetupPhase.Guide,
            marks(step.ordinal, i, at = step),
            step,
            portFound = (step == SetupStep.PairingCode &&
                i.discovery is PairingDiscovery.Found),
            notifyIssue = notifyIssue(step, i),
            canOpenAccessibility = (step == SetupStep.PairingCode && i.accessibility),
            canOpenRestrictedSettings = (step == SetupStep.Accessibility && i.restrictedSettings),
        )
    }

    /** Notification problems that would hide the pairing prompt; only reported on the pairing-code step. */
    private fun notifyIssue(step: SetupStep, i: SetupInputs): PairingNotifyIssue? = when {
        // The step check comes first, so no issue is reported outside PairingCode; notifications
        // being off outranks the channel state.
        step != SetupStep.PairingCode -> null
        !i.notificationsAllowed -> PairingNotifyIssue.NotificationsOff
        i.pairingChannel == PairingChannelHealth.Off -> PairingNotifyIssue.ChannelOff
        i.pairingChannel == PairingChannelHealth.Lowered -> PairingNotifyIssue.NotHeadsUp
        else -> null
    }

    /**
     * Steps with an ordinal below done are finished. For example, done = Connect.ordinal marks
     * every earlier step finished, and at = Connect gets mark.
     */
    private fun marks(
        done: Int,
        i: SetupInputs,
        at: SetupStep? = null,
        mark: StepMark = StepMark.Current,
    ): Map<SetupStep, StepMark> = SetupStep.entries.associateWith { s ->
        when {
            // Accessibility passed without being enabled or confirmed counts as skipped.
            s.ordinal < done && s == SetupStep.Accessibility && !i.accessibility &&
                s !in i.confirmed -> StepMark.Skipped
            // Wireless steps are skipped when the helper was restarted over USB.
            s.ordinal < done && s in WIRELESS_STEPS && i.restart == HelperRestart.UsbCommand -> StepMark.Skipped
            // The finished branches are checked before at, so callers pass an at whose ordinal
            // equals done.
            s.ordinal < done -> StepMark.Done
            s == at -> mark
            else -> StepMark.Todo
        }
    }

    /** While repairing, any status other than Connecting is treated as NotPaired. */
    fun effectiveStatus(status: BuiltinShellStatus, repair: Boolean): BuiltinShellStatus =
        if (repair && status !is BuiltinShellStatus.Connecting)
            /**
             * Connecting is kept so that a connect already in progress still shows Working during
             * repair.
             */
            BuiltinShellStatus.NotPaired else status
}
