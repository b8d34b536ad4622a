package com.pelberio.mika.settings

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Computer access over the network: the switch, the listening port and the bearer token. */
class McpSettings(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("mcp_server", Context.MODE_PRIVATE)
    private val _enabled = MutableStateFlow(prefs.getBoolean(KEY_ENABLED, false))
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** The listening port; `-Dmika.mcp.port` moves it (tests). */
    val port: Int get() = Integer.getInteger("mika.mcp.port", DEFAULT_PORT)

    fun setEnabled(on: Boolean) {
        check(prefs.edit().putBoolean(KEY_ENABLED, on).commit()) { "cannot save computer access" }
        _enabled.value = on
    }

    /** The token clients must send; made on first use. */
    @Synchronized fun token(): String = prefs.getString(KEY_TOKEN, null) ?: regenerate()

    /** Replaces the token, so clients holding the old one are refused. */
    @Synchronized fun regenerate(): String = newToken().also {
        check(prefs.edit().putString(KEY_TOKEN, it).commit()) { "cannot save the token" }
    }

    companion object {
        const val DEFAULT_PORT = 8765
        private const val KEY_ENABLED = "enabled"
        private const val KEY_TOKEN = "token"

        /** 32 random bytes as 43 URL-safe Base64 characters. */
        fun newToken(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
    }
}
