package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupSuspect
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ValueTone

/** The words of the phone setup and of the phone helper rows; getters, so they follow the language in effect. */
object PhoneSetupCopy {
    /** A step's row: [title], a [brief] line, the [body] while it is current, [done] once on, and its button. */
    data class StepCopy(val title: String, val brief: String, val body: String, val done: String, val action: String?)

    data class FailureCopy(val title: String, val body: String)

    val BAR_TITLE: String get() = tr(R.string.phone_setup_title)
    val INTRO: String get() = tr(R.string.phone_setup_intro)
    val SUCCESS_LINE: String get() = tr(R.string.phone_setup_success)
    val SUCCESS_DONE: String get() = tr(R.string.phone_setup_done)
    val START_USING: String get() = tr(R.string.phone_setup_start_using)
    val LATER: String get() = tr(R.string.phone_setup_later)
    val DIAGNOSTICS: String get() = tr(R.string.phone_setup_diagnostics)
    val REVISIT_NOTE: String get() = tr(R.string.phone_setup_revisit_note)
    val SKIP_NOTE: String get() = tr(R.string.phone_setup_skip_note)
    val UNAVAILABLE: String get() = tr(R.string.phone_setup_unavailable)
    val UNAVAILABLE_REASON: String get() = tr(R.string.phone_setup_unavailable_reason)
    val ACCESSIBILITY_SKIP: String get() = tr(R.string.phone_setup_a11y_skip)
    val ACCESSIBILITY_SKIPPED: String get() = tr(R.string.phone_setup_a11y_skipped)
    val APP_INFO: String get() = tr(R.string.phone_setup_app_info)
    val TURNED_ON_NEXT: String get() = tr(R.string.phone_setup_turned_on_next)
    val REVISIT_BACK: String get() = tr(R.string.phone_setup_revisit_back)
    val NEED_NOTIFICATIONS: String get() = tr(R.string.phone_setup_need_notifications)
    val ALLOW_NOTIFICATIONS: String get() = tr(R.string.phone_setup_allow_notifications)
    val PAIRING_CHANNEL_OFF: String get() = tr(R.string.phone_setup_pairing_channel_off)
    val OPEN_PAIRING_CHANNEL: String get() = tr(R.string.phone_setup_open_pairing_channel)
    val PAIRING_LOWERED: String get() = tr(R.string.phone_setup_pairing_lowered)
    val OPEN_HEADS_UP: String get() = tr(R.string.phone_setup_open_heads_up)
    val HEADS_UP_LOWERED: String get() = tr(R.string.phone_setup_heads_up_lowered)
    val AUTO_READ_HINT: String get() = tr(R.string.phone_setup_auto_read_hint)
    val AUTO_READ_FALLBACK: String get() = tr(R.string.phone_setup_auto_read_fallback)
    val PORT_FOUND: String get() = tr(R.string.phone_setup_port_found)
    val MANUAL_TOGGLE: String get() = tr(R.string.phone_setup_manual_toggle)
    val MANUAL_HINT: String get() = tr(R.string.phone_setup_manual_hint)
    val MANUAL_LABEL: String get() = tr(R.string.phone_setup_manual_label)
    val MANUAL_PORT_LABEL: String get() = tr(R.string.phone_setup_manual_port_label)
    val MANUAL_PORT_HINT: String get() = tr(R.string.phone_setup_manual_port_hint)
    val SUBMIT: String get() = tr(R.string.phone_setup_submit)
    val CODE_INVALID: String get() = tr(R.string.phone_setup_code_invalid)
    val PORT_INVALID: String get() = tr(R.string.phone_setup_port_invalid)
    val CONNECT_PORT_LABEL: String get() = tr(R.string.phone_setup_connect_port_label)
    val CONNECT_PORT_HINT: String get() = tr(R.string.phone_setup_connect_port_hint)
    val CONNECT_PORT_SUBMIT: String get() = tr(R.string.phone_setup_connect_port_submit)
    val SCANNING_PORTS: String get() = tr(R.string.phone_setup_scanning_ports)
    val WORKING: String get() = tr(R.string.phone_setup_working)
    val USB_TITLE: String get() = tr(R.string.phone_setup_usb_title)
    val USB_COPIED: String get() = tr(R.string.phone_setup_usb_copied)
    val USB_COPY: String get() = tr(R.string.phone_setup_usb_copy)
    val USB_ASK: String get() = tr(R.string.phone_setup_usb_ask)
    val ROW_TITLE: String get() = tr(R.string.phone_setup_row_title)
    val RECONNECT: String get() = tr(R.string.phone_setup_reconnect)
    val REPAIR: String get() = tr(R.string.phone_setup_repair)
    val REPAIR_SUBTITLE: String get() = tr(R.string.phone_setup_repair_sub)
    val UNPAIR: String get() = tr(R.string.phone_setup_unpair)
    val UNPAIR_SUBTITLE: String get() = tr(R.string.phone_setup_unpair_sub)
    val UNPAIR_TITLE: String get() = tr(R.string.phone_setup_unpair_title)
    val UNPAIR_BODY: String get() = tr(R.string.phone_setup_unpair_body)
    val CANCEL: String get() = tr(R.string.phone_setup_cancel)
    val DEGRADED_LINE: String get() = tr(R.string.phone_setup_degraded_line)
    val DEGRADED_ACTION: String get() = tr(R.string.phone_setup_degraded_action)

    /** The steps of reading the pairing code off the notification, at most three. */
    val NOTIFY_GUIDE: List<String>
        get() = listOf(tr(R.string.phone_notify_guide_1), tr(R.string.phone_notify_guide_2), tr(R.string.phone_notify_guide_3))

    fun step(step: SetupStep): StepCopy = when (step) {
        SetupStep.DeveloperOptions -> StepCopy(tr(R.string.phone_step_developer_options_title), tr(R.string.phone_step_developer_options_brief), tr(R.string.phone_step_developer_options_body), tr(R.string.phone_step_developer_options_done), tr(R.string.phone_step_developer_options_action))
        SetupStep.UsbDebugging -> StepCopy(tr(R.string.phone_step_usb_debugging_title), tr(R.string.phone_step_usb_debugging_brief), tr(R.string.phone_step_usb_debugging_body), tr(R.string.phone_step_usb_debugging_done), tr(R.string.phone_step_usb_debugging_action))
        SetupStep.Accessibility -> StepCopy(tr(R.string.phone_step_accessibility_title), tr(R.string.phone_step_accessibility_brief), tr(R.string.phone_step_accessibility_body), tr(R.string.phone_step_accessibility_done), tr(R.string.phone_step_accessibility_action))
        SetupStep.WirelessDebugging -> StepCopy(tr(R.string.phone_step_wireless_debugging_title), tr(R.string.phone_step_wireless_debugging_brief), tr(R.string.phone_step_wireless_debugging_body), tr(R.string.phone_step_wireless_debugging_done), tr(R.string.phone_step_wireless_debugging_action))
        SetupStep.PairingCode -> StepCopy(tr(R.string.phone_step_pairing_code_title), tr(R.string.phone_step_pairing_code_brief), tr(R.string.phone_step_pairing_code_body), tr(R.string.phone_step_pairing_code_done), tr(R.string.phone_step_pairing_code_action))
        SetupStep.Connect -> StepCopy(tr(R.string.phone_step_connect_title), tr(R.string.phone_step_connect_brief), tr(R.string.phone_step_connect_body), tr(R.string.phone_step_connect_done), null)
    }

    fun failure(reason: BuiltinShellFailure): FailureCopy = when (reason) {
        BuiltinShellFailure.PairingWindowClosed -> FailureCopy(tr(R.string.phone_fail_pairing_title), tr(R.string.phone_fail_pairing_body))
        BuiltinShellFailure.ConnectFailed -> FailureCopy(tr(R.string.phone_fail_connect_title), tr(R.string.phone_fail_connect_body))
        BuiltinShellFailure.UsbHelperStopped -> FailureCopy(tr(R.string.phone_fail_usb_title), tr(R.string.phone_fail_usb_body))
        BuiltinShellFailure.Unknown -> FailureCopy(tr(R.string.phone_fail_unknown_title), tr(R.string.phone_fail_unknown_body))
    }

    fun fixLabel(fix: BuiltinShellFix): String = when (fix) {
        BuiltinShellFix.Retry -> tr(R.string.phone_fix_retry)
        BuiltinShellFix.RePair -> tr(R.string.phone_fix_repair)
        BuiltinShellFix.OpenWifi -> tr(R.string.phone_fix_wifi)
        BuiltinShellFix.OpenWirelessDebugging -> tr(R.string.phone_fix_wireless)
        BuiltinShellFix.RunUsbCommand -> tr(R.string.phone_fix_usb)
    }

    fun suspect(suspect: SetupSuspect): String =
        tr(if (suspect.unreadable) R.string.phone_suspect_unreadable else R.string.phone_suspect_off, step(suspect.step).title)

    fun goBackTo(step: SetupStep): String = tr(R.string.phone_go_back_to, step(step).title)

    fun successNote(restart: HelperRestart): String = tr(
        when (restart) {
            HelperRestart.Wireless -> R.string.phone_success_wireless
            HelperRestart.UsbCommand -> R.string.phone_success_usb
            HelperRestart.None -> R.string.phone_success_none
        },
    )

    /** (heading, detail) of the USB start card; a helper that came over USB is started the same way again. */
    fun usbCard(restart: HelperRestart): Pair<String, String> = tr(R.string.phone_usb_card_title) to
        tr(if (restart == HelperRestart.UsbCommand) R.string.phone_usb_card_restart_body else R.string.phone_usb_card_body)

    fun statusValue(status: BuiltinShellStatus): Pair<String, ValueTone> = when (status) {
        BuiltinShellStatus.Running -> tr(R.string.phone_status_running) to ValueTone.Ok
        BuiltinShellStatus.NotPaired -> tr(R.string.phone_status_not_paired) to ValueTone.Plain
        BuiltinShellStatus.Connecting -> tr(R.string.phone_status_connecting) to ValueTone.Plain
        BuiltinShellStatus.WirelessDebuggingOff -> tr(R.string.phone_status_wireless_off) to ValueTone.Warn
        is BuiltinShellStatus.Failed -> tr(R.string.phone_status_failed) to ValueTone.Bad
    }

    fun statusLine(status: BuiltinShellStatus, usbDebugging: Boolean?): String = when (status) {
        BuiltinShellStatus.Running -> tr(R.string.phone_line_running)
        BuiltinShellStatus.NotPaired -> tr(R.string.phone_line_not_paired)
        BuiltinShellStatus.Connecting -> tr(R.string.phone_line_connecting)
        BuiltinShellStatus.WirelessDebuggingOff -> tr(R.string.phone_line_wireless_off)
        is BuiltinShellStatus.Failed ->
            if (usbDebugging == false) tr(R.string.phone_line_usb_off) else failure(status.reason).body
    }

    /** A stopped helper that a plain retry may bring back. */
    fun canReconnect(status: BuiltinShellStatus): Boolean =
        status == BuiltinShellStatus.WirelessDebuggingOff || (status is BuiltinShellStatus.Failed && status.fix == BuiltinShellFix.Retry)

    fun usageNote(restart: HelperRestart): String = tr(
        when (restart) {
            HelperRestart.Wireless -> R.string.phone_usage_wireless
            HelperRestart.UsbCommand -> R.string.phone_usage_usb
            HelperRestart.None -> R.string.phone_usage_none
        },
    )
}
