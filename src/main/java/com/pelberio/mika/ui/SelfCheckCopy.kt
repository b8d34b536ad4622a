package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.selfcheck.Advice
import com.pelberio.mika.core.selfcheck.CheckResult
import com.pelberio.mika.core.selfcheck.CheckStatus
import com.pelberio.mika.core.selfcheck.SelfCheck
import com.pelberio.mika.i18n.tr

/** Wording of the self-check page: each check's name, its status and its result line. */
object SelfCheckCopy {
    fun name(check: SelfCheck): String = tr(
        when (check) {
            SelfCheck.DEVICE -> R.string.selfcheck_name_device
            SelfCheck.PERMISSIONS -> R.string.selfcheck_name_permissions
            SelfCheck.HELPER -> R.string.selfcheck_name_helper
            SelfCheck.VIRTUAL_DISPLAY -> R.string.selfcheck_name_virtual_display
            SelfCheck.APP_LAUNCH -> R.string.selfcheck_name_app_launch
            SelfCheck.SCREEN_READING -> R.string.selfcheck_name_screen_reading
            SelfCheck.ACTIONS -> R.string.selfcheck_name_actions
            SelfCheck.STAYS_ALIVE -> R.string.selfcheck_name_stays_alive
            SelfCheck.MAIN_SCREEN -> R.string.selfcheck_name_main_screen
            SelfCheck.BROWSER -> R.string.selfcheck_name_browser
            SelfCheck.SANDBOX -> R.string.selfcheck_name_sandbox
            SelfCheck.APP_COPIES -> R.string.selfcheck_name_app_copies
        },
    )

    fun status(status: CheckStatus): String = tr(
        when (status) {
            CheckStatus.Pending -> R.string.selfcheck_status_pending
            CheckStatus.Running -> R.string.selfcheck_status_running
            CheckStatus.Pass -> R.string.selfcheck_status_pass
            CheckStatus.Partial -> R.string.selfcheck_status_partial
            CheckStatus.Fail -> R.string.selfcheck_status_fail
            CheckStatus.Skipped -> R.string.selfcheck_status_skipped
        },
    )

    /** What the check found, then what to do about it; empty while nothing is known. */
    fun line(result: CheckResult): String =
        listOfNotNull(result.detail.ifBlank { null }, result.advice?.let(::advice)).joinToString(" — ")

    private fun advice(advice: Advice): String = tr(
        when (advice) {
            Advice.TurnOnAccessibility -> R.string.selfcheck_advice_turn_on_accessibility
            Advice.RestartAccessibility -> R.string.selfcheck_advice_restart_accessibility
            Advice.AllowNotifications -> R.string.selfcheck_advice_allow_notifications
            Advice.AllowBattery -> R.string.selfcheck_advice_allow_battery
            Advice.SetUpPhoneControl -> R.string.selfcheck_advice_set_up_phone_control
            Advice.DisplayFailed -> R.string.selfcheck_advice_display_failed
            Advice.FocusShared -> R.string.selfcheck_advice_focus_shared
            Advice.LaunchFailed -> R.string.selfcheck_advice_launch_failed
            Advice.OpenedOnMainScreen -> R.string.selfcheck_advice_opened_on_main_screen
            Advice.SettingsInUse -> R.string.selfcheck_advice_settings_in_use
            Advice.ReadFailed -> R.string.selfcheck_advice_read_failed
            Advice.BlankFrames -> R.string.selfcheck_advice_blank_frames
            Advice.ActionFailed -> R.string.selfcheck_advice_action_failed
            Advice.FramesStopped -> R.string.selfcheck_advice_frames_stopped
            Advice.Error -> R.string.selfcheck_advice_error
            Advice.MainScreenChanged -> R.string.selfcheck_advice_main_screen_changed
            Advice.NoWebView -> R.string.selfcheck_advice_no_web_view
            Advice.WebFailed -> R.string.selfcheck_advice_web_failed
            Advice.SandboxUnsupported -> R.string.selfcheck_advice_sandbox_unsupported
            Advice.SandboxNotPrepared -> R.string.selfcheck_advice_sandbox_not_prepared
            Advice.SandboxFailed -> R.string.selfcheck_advice_sandbox_failed
        },
    )
}
