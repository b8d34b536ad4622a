package com.pelberio.mika.core.access

/** The agent was refused an app: [code] says why, [packageName] which app (null when unknown). */
class AppAccessDenied(val code: String, val packageName: String?) : Exception(
    when (code) {
        BLOCKED -> "App Access blocks ${packageName ?: "this app"}"
        UNAVAILABLE -> "App Access settings are unreadable; reset them in Settings"
        PROTECTED -> "Mika's own screens are protected"
        else -> "App Access could not verify ${packageName ?: "the app"}"
    },
) {
    companion object {
        const val BLOCKED = "app_blocked"
        const val UNAVAILABLE = "app_access_unavailable"
        const val PROTECTED = "app_access_protected"

        /** Whether a tool error [code] is one of these denials. */
        fun isAppAccessCode(code: String): Boolean = code == BLOCKED || code == UNAVAILABLE || code == PROTECTED
    }
}
