package com.pelberio.mika.cap.phone.shell

import android.content.Context
import com.pelberio.mika.core.shell.HelperHandoff
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The script a computer runs over USB (`adb shell sh …`) to start the helper when wireless
 * debugging can't; it lives where the shell user can read it.
 */
class UsbScript(private val app: Context, private val hub: HelperHub) {
    private val file: File get() = File(app.getExternalFilesDir(null) ?: app.filesDir, "usb-start.sh")

    /** Writes the script with the current USB nonce. */
    suspend fun refresh() = withContext(Dispatchers.IO) {
        file.writeText(HelperLaunch.command(app.applicationInfo.sourceDir, hub.usbNonce()) + "\n")
    }

    /** The command to type on the computer. */
    fun command(): String = HelperHandoff.usbCommand(file.absolutePath)
}

/** The helper's starting machinery: the wireless [engine] and the USB script. */
class BuiltinShellManager(app: Context, hub: HelperHub, scope: kotlinx.coroutines.CoroutineScope, autoOnWanted: () -> Boolean) {
    private val scanning = kotlinx.coroutines.flow.MutableStateFlow(false)

    /** Whether a local port scan for wireless debugging runs. */
    val scanningPorts: kotlinx.coroutines.flow.StateFlow<Boolean> = scanning

    val engine = BuiltinShellEngine(app, hub, scope) { scanning.value = it }

    val usbScript = UsbScript(app, hub)

    val wirelessAutoOn = WirelessAutoOn(app, engine, scope, autoOnWanted)

    val lastConnectCandidates get() = engine.lastConnectCandidates
}
