package com.pelberio.mika.settings

import android.content.Context
import android.util.Base64
import com.pelberio.mika.core.device.CredentialKind
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether remote clients may read the device state, and the screen-unlock code tasks may use.
 * The code is kept encrypted by [cipher]; only its kind is shown.
 */
class DeviceAccessSettings(
    context: Context,
    private val cipher: KeyCipher = KeystoreKeyCipher("mika-device-access"),
) {
    /** [kind] is null when no code is saved; [blocked] after too many wrong unlock tries. */
    data class Cfg(val enabled: Boolean, val kind: CredentialKind?, val blocked: Boolean)

    private val prefs = context.applicationContext.getSharedPreferences("device_access", Context.MODE_PRIVATE)
    private val _config = MutableStateFlow(read())
    val config: StateFlow<Cfg> = _config.asStateFlow()

    var enabled: Boolean
        get() = _config.value.enabled
        set(value) {
            prefs.edit().putBoolean(ENABLED, value).apply()
            _config.value = read()
        }

    /** Saves [secret] as the unlock code of [kind]; a new code lifts a block. Runs on IO; throws when it can't be stored. */
    fun setCredential(kind: CredentialKind, secret: String) {
        val sealed = Base64.encodeToString(cipher.encrypt(secret.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        check(prefs.edit().putString(KIND, kind.name).putString(SECRET, sealed).putBoolean(BLOCKED, false).commit()) { "not stored" }
        _config.value = read()
    }

    fun clearCredential() {
        prefs.edit().remove(KIND).remove(SECRET).remove(BLOCKED).apply()
        _config.value = read()
    }

    private fun read() = Cfg(
        enabled = prefs.getBoolean(ENABLED, false),
        kind = prefs.getString(KIND, null)?.let { k -> CredentialKind.entries.firstOrNull { it.name == k } },
        blocked = prefs.getBoolean(BLOCKED, false),
    )

    private companion object {
        const val ENABLED = "enabled"
        const val KIND = "kind"
        const val SECRET = "secret"
        const val BLOCKED = "blocked"
    }
}
