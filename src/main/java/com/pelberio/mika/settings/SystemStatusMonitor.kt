package com.pelberio.mika.settings

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.provider.Settings
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.setup.DeveloperSettings
import com.pelberio.mika.cap.phone.setup.PairingNotifier
import com.pelberio.mika.core.shell.AccessibilityList
import com.pelberio.mika.core.shell.BuiltinShellControl
import com.pelberio.mika.core.shell.PairingChannelHealth
import com.pelberio.mika.core.shell.PermissionCommands
import com.pelberio.mika.task.TaskService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * The phone's setup as [status]: read again on [refresh] (the system Settings switches send no
 * event, so the page calls it when the user comes back) and, while started, whenever the helper or
 * the accessibility service changes.
 */
class SystemStatusMonitor(context: Context, private val shell: BuiltinShellControl) {
    private val app = context.applicationContext
    private val _status = MutableStateFlow(read())
    val status: StateFlow<SystemStatus> = _status.asStateFlow()
    private var scope: CoroutineScope? = null

    fun start() {
        if (scope != null) return
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main).also { s ->
            s.launch { merge(shell.status, ScreenAccessibility.instance).collect { refresh() } }
        }
    }

    fun stop() {
        scope?.cancel()
        scope = null
    }

    fun refresh() {
        _status.value = read()
    }

    private fun read(): SystemStatus {
        val cr = app.contentResolver
        val notifications = app.getSystemService(NotificationManager::class.java)
        val enabled = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        val accessibility = when {
            ScreenAccessibility.instance.value != null -> AccessibilityState.On
            AccessibilityList.contains(enabled, PermissionCommands.accessibilityService(app.packageName)) -> AccessibilityState.EnabledNotRunning
            else -> AccessibilityState.Off
        }
        // A channel not made yet is made at heads-up importance, so only an existing one can be lowered.
        fun importance(id: String): Int? = notifications?.getNotificationChannel(id)?.importance
        fun lowered(id: String) = importance(id)?.let { it < NotificationManager.IMPORTANCE_HIGH } ?: false
        val pairing = when (importance(PairingNotifier.CHANNEL_ID)) {
            null -> PairingChannelHealth.Ok
            NotificationManager.IMPORTANCE_NONE -> PairingChannelHealth.Off
            in 0 until NotificationManager.IMPORTANCE_HIGH -> PairingChannelHealth.Lowered
            else -> PairingChannelHealth.Ok
        }
        return SystemStatus(
            accessibility = accessibility,
            notificationsAllowed = notifications?.areNotificationsEnabled() ?: false,
            attentionLowered = lowered(TaskService.CHANNEL_ATTENTION),
            resultLowered = lowered(TaskService.CHANNEL_RESULT),
            builtinShell = shell.status.value,
            helperRestart = shell.restart,
            sdkInt = Build.VERSION.SDK_INT,
            developerOptions = global(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED),
            wirelessDebugging = global("adb_wifi_enabled"),
            pairingChannel = pairing,
            usbDebugging = global(Settings.Global.ADB_ENABLED),
            restrictedSettings = accessibility != AccessibilityState.On && restricted(),
            wirelessDebuggingMissing = DeveloperSettings.wirelessDebuggingMissing(cr),
            developerSettingsMissing = DeveloperSettings.developerOptionsPageMissing(app.packageManager),
        )
    }

    private fun global(name: String): Boolean = Settings.Global.getInt(app.contentResolver, name, 0) == 1

    /** Android 13 and later keep a sideloaded app from turning on its accessibility service until the user allows restricted settings. */
    private fun restricted(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val ops = app.getSystemService(AppOpsManager::class.java) ?: return false
        return runCatching {
            ops.unsafeCheckOpNoThrow(RESTRICTED_SETTINGS_OP, Process.myUid(), app.packageName) != AppOpsManager.MODE_ALLOWED
        }.getOrDefault(false)
    }

    private companion object {
        const val RESTRICTED_SETTINGS_OP = "android:access_restricted_settings"
    }
}
