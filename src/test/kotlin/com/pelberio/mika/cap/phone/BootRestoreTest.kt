package com.pelberio.mika.cap.phone

import android.Manifest
import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.cap.phone.shell.BootRestore
import com.pelberio.mika.core.shell.AccessibilityList
import com.pelberio.mika.core.shell.PermissionCommands
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.RestoreOutcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** After a reboot Mika turns wireless debugging and its accessibility service back on, when allowed to. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BootRestoreTest {
    @Test
    fun aRebootRestoresTheSetupOnlyWithThePermissionToWriteSecureSettings() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val settings = PhoneServices.of(app).recoverySettings
        settings.save(RecoveryConsent(setOf(RecoveryCapability.RestoreAfterReboot, RecoveryCapability.Accessibility)))
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)

        BootRestore().onReceive(app, boot)
        assertEquals(RestoreOutcome.NoPermission, settings.lastRestore.value)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        BootRestore().onReceive(app, boot)
        assertEquals(RestoreOutcome.Restored, settings.lastRestore.value)
        assertEquals(1, Settings.Global.getInt(app.contentResolver, "adb_wifi_enabled", 0))
        val enabled = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        assertTrue(AccessibilityList.contains(enabled, PermissionCommands.accessibilityService(app.packageName)))
    }
}
