package com.pelberio.mika.cap.phone.shell

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.core.shell.AccessibilityList
import com.pelberio.mika.core.shell.PermissionCommands
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.RestoreOutcome

/**
 * After a reboot, when the user let Mika restore its setup ([RecoveryCapability.RestoreAfterReboot]):
 * turns wireless debugging back on, and Mika's accessibility service when it is kept on too, then
 * starts the helper again. The outcome is kept as the last restore.
 */
class BootRestore : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val services = PhoneServices.of(context)
        val consent = services.recoverySettings.consent.value
        if (!consent.isApplied(RecoveryCapability.RestoreAfterReboot)) return
        val outcome = restore(context, consent)
        services.recoverySettings.noteRestore(outcome)
        if (outcome == RestoreOutcome.Restored) services.recovery.restartHelper()
    }

    private fun restore(context: Context, consent: RecoveryConsent): RestoreOutcome {
        if (context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            return RestoreOutcome.NoPermission
        }
        val cr = context.contentResolver
        return try {
            Settings.Global.putInt(cr, ADB_WIFI_ENABLED, 1)
            if (consent.isApplied(RecoveryCapability.Accessibility)) {
                val enabled = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
                val me = PermissionCommands.accessibilityService(context.packageName)
                if (!AccessibilityList.contains(enabled, me)) {
                    Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, AccessibilityList.with(enabled, me))
                    Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
                }
            }
            RestoreOutcome.Restored
        } catch (e: SecurityException) {
            RestoreOutcome.Failed
        }
    }

    private companion object {
        const val ADB_WIFI_ENABLED = "adb_wifi_enabled"
    }
}
