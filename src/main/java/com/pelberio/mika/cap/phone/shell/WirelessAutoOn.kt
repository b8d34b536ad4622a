package com.pelberio.mika.cap.phone.shell

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.pelberio.mika.core.shell.BuiltinShellStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Turns wireless debugging on by itself when the helper finds it off and the user [wanted] that
 * ([com.pelberio.mika.core.shell.RecoveryCapability.AutoWirelessDebugging]), then starts the helper
 * again; once per loss, until the helper runs again. [blocked] says what kept it from doing so.
 */
class WirelessAutoOn(
    private val app: Context,
    private val engine: BuiltinShellEngine,
    scope: CoroutineScope,
    private val wanted: () -> Boolean,
) {
    /** What keeps wireless debugging from being turned on: the permission to write secure settings, or a Wi-Fi network. */
    enum class Block { NoPermission, NoWifi }

    private val _blocked = MutableStateFlow<Block?>(null)
    val blocked: StateFlow<Block?> = _blocked.asStateFlow()

    init {
        scope.launch {
            var tried = false
            engine.status.collect { status ->
                if (status == BuiltinShellStatus.Running) tried = false
                if (status != BuiltinShellStatus.WirelessDebuggingOff || tried || !wanted()) return@collect
                tried = true
                if (turnOn()) {
                    delay(SETTLE_MS)
                    engine.retry()
                }
            }
        }
    }

    private fun turnOn(): Boolean {
        val block = when {
            app.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED -> Block.NoPermission
            !onWifi() -> Block.NoWifi
            else -> null
        }
        _blocked.value = block
        return block == null && runCatching { Settings.Global.putInt(app.contentResolver, ADB_WIFI_ENABLED, 1) }.getOrDefault(false)
    }

    private fun onWifi(): Boolean {
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    private companion object {
        const val ADB_WIFI_ENABLED = "adb_wifi_enabled"
        /** Time for adbd to open its port after the switch. */
        const val SETTLE_MS = 2_000L
    }
}
