package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.shell.WirelessAutoOn
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.PermissionResult
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.RepairOutcome
import com.pelberio.mika.core.shell.RestoreOutcome
import com.pelberio.mika.i18n.tr

/** Copy of the recovery switches on the troubleshooting page. */
object RecoveryCopy {
    val WORKING: String get() = tr(R.string.recovery_working)

    /** A switch's title, its line and the explanation under it. */
    data class Switch(val title: String, val subtitle: String, val explain: String)

    fun switch(c: RecoveryCapability): Switch = when (c) {
        RecoveryCapability.Accessibility ->
            Switch(tr(R.string.recovery_a11y), tr(R.string.recovery_a11y_sub), tr(R.string.recovery_a11y_explain))
        RecoveryCapability.BatteryWhitelist ->
            Switch(tr(R.string.recovery_battery), tr(R.string.recovery_battery_sub), tr(R.string.recovery_battery_explain))
        RecoveryCapability.RestoreAfterReboot ->
            Switch(tr(R.string.recovery_reboot), tr(R.string.recovery_reboot_sub), tr(R.string.recovery_reboot_explain))
        RecoveryCapability.AutoWirelessDebugging ->
            Switch(tr(R.string.recovery_wireless), tr(R.string.recovery_wireless_sub), tr(R.string.recovery_wireless_explain))
    }

    /**
     * Why a wanted switch is not applied yet: it failed when applied on its own, or the phone
     * helper that applies it is not connected; null when applied or not wanted.
     */
    fun pending(
        c: RecoveryCapability,
        consent: RecoveryConsent,
        helperConnected: Boolean,
        autoFailed: Set<RecoveryCapability>,
        restart: HelperRestart,
    ): String? = when {
        !consent.wants(c) || consent.isApplied(c) -> null
        c in autoFailed -> tr(R.string.recovery_pending_failed)
        !helperConnected -> tr(
            if (restart == HelperRestart.None) R.string.recovery_pending_no_helper else R.string.recovery_pending_helper_off,
        )
        else -> null
    }

    /** What a toggle's request came to; null when it went through. */
    fun result(outcome: PermissionResult): String? = when (outcome) {
        PermissionResult.Done -> null
        PermissionResult.NoRunner -> tr(R.string.recovery_pending_no_helper)
        is PermissionResult.Failed -> tr(R.string.recovery_failed, outcome.detail)
    }

    /** The last automatic accessibility restart, when there was one. */
    fun restarted(last: RepairOutcome?): String? = last?.let {
        if (it.restarted) tr(R.string.recovery_restarted, it.attempts) else tr(R.string.recovery_restart_gave_up, it.attempts)
    }

    /** What went wrong when restoring after the last restart; null when it went through or never ran. */
    fun lastRestore(o: RestoreOutcome?): String? = when (o) {
        RestoreOutcome.NoPermission -> tr(R.string.recovery_restore_no_permission)
        RestoreOutcome.Failed -> tr(R.string.recovery_restore_failed)
        RestoreOutcome.Restored, null -> null
    }

    /** Why wireless debugging could not be turned on by itself; null when nothing blocks it. */
    fun autoOnBlocked(b: WirelessAutoOn.Block?): String? = when (b) {
        WirelessAutoOn.Block.NoPermission -> tr(R.string.recovery_wireless_no_permission)
        WirelessAutoOn.Block.NoWifi -> tr(R.string.recovery_wireless_no_wifi)
        null -> null
    }
}
