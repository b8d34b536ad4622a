package com.pelberio.mika.settings

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Computer access over USB: the switch, its own loopback token, and the connection file
 * (`mcp-usb.json` in the app's external files) that the adb script prints for the computer.
 */
class McpUsbSettings(private val context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("mcp_usb", Context.MODE_PRIVATE)
    private val _enabled = MutableStateFlow(prefs.getString(KEY_TOKEN, null) != null)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** Turns USB access on with a fresh token. */
    @Synchronized fun enable() {
        if (token() != null) return
        check(prefs.edit().putString(KEY_TOKEN, McpSettings.newToken()).commit()) { "cannot save USB access" }
        _enabled.value = true
    }

    @Synchronized fun disable() {
        check(prefs.edit().remove(KEY_TOKEN).commit()) { "cannot save USB access" }
        _enabled.value = false
        unpublish()
    }

    /** The loopback token while USB access is on. */
    fun token(): String? = prefs.getString(KEY_TOKEN, null)

    /** Writes the connection file for a listener on [port]. */
    fun publish(port: Int) {
        val token = token() ?: return
        val file = file() ?: error("no external files directory")
        val text = buildJsonObject {
            put("url", "http://127.0.0.1:$port/mcp")
            put("port", port)
            put("token", token)
        }.toString()
        if (runCatching { file.readText() }.getOrNull() == text) return
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(text)
        check(tmp.renameTo(file)) { "rename failed" }
    }

    fun unpublish() {
        file()?.delete()
    }

    private fun file(): File? = context.getExternalFilesDir(null)?.let { File(it, "mcp-usb.json") }

    private companion object {
        const val KEY_TOKEN = "token"
    }
}
