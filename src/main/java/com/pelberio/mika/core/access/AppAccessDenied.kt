package com.pelberio.mika.core.access

/** An action refused by the user's app access settings; [code] names why, [packageName] the app. */
class AppAccessDenied(val code: String, val packageName: String?) : Exception(code) {
    companion object {
        private val CODES = setOf("app_blocked", "app_access_unavailable", "app_access_protected")

        fun isAppAccessCode(code: String): Boolean = code in CODES
    }
}
