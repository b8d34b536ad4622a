package com.pelberio.mika.core.tool

/** Which links and package names the phone tools may hand to another app. */
object LinkPolicy {
    /** An Android package name: two or more dot-separated parts, each starting with a letter. */
    val PACKAGE = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    private const val APP_DETAILS = "android.settings.APPLICATION_DETAILS_SETTINGS"

    /** The system settings pages phone_open_link may open. */
    val SETTINGS_ACTIONS = listOf(
        "android.settings.SETTINGS",
        "android.settings.WIFI_SETTINGS",
        "android.settings.BLUETOOTH_SETTINGS",
        "android.settings.AIRPLANE_MODE_SETTINGS",
        "android.settings.DATA_ROAMING_SETTINGS",
        "android.settings.DISPLAY_SETTINGS",
        "android.settings.SOUND_SETTINGS",
        "android.settings.LOCATION_SOURCE_SETTINGS",
        "android.settings.DATE_SETTINGS",
        "android.settings.LOCALE_SETTINGS",
        "android.settings.INTERNAL_STORAGE_SETTINGS",
        "android.settings.BATTERY_SAVER_SETTINGS",
        "android.settings.NFC_SETTINGS",
        "android.settings.APPLICATION_SETTINGS",
        APP_DETAILS,
    )

    /** Schemes that open a file, run script or name an arbitrary component: never handed on. */
    private val REFUSED_SCHEMES = setOf("intent", "file", "content", "javascript", "data")

    private val SCHEME = Regex("([A-Za-z][A-Za-z0-9+.-]*):.*", RegexOption.DOT_MATCHES_ALL)

    /**
     * Why a link made of [action], [uri] and [pkg] may not be opened; null when it may. A settings
     * action must be one of [SETTINGS_ACTIONS] (app details with `package:<name>`); an http(s) link
     * must name the app that opens it.
     */
    fun check(action: String?, uri: String?, pkg: String?): String? {
        if (pkg != null && !PACKAGE.matches(pkg)) return "package must be an Android package name."
        if (action != null) {
            if (action !in SETTINGS_ACTIONS) return "action must be one of: ${SETTINGS_ACTIONS.joinToString()}."
            if (action == APP_DETAILS) {
                val target = uri?.removePrefix("package:")
                if (uri == null || target == uri || !PACKAGE.matches(target!!)) return "app details need uri package:<name>."
            } else if (uri != null) return "a settings action takes no uri."
            return null
        }
        if (uri == null) return "give a uri or an action."
        val scheme = SCHEME.matchEntire(uri)?.groupValues?.get(1)?.lowercase() ?: return "uri must start with a scheme, e.g. https:."
        if (scheme in REFUSED_SCHEMES) return "$scheme: links cannot be opened."
        if ((scheme == "http" || scheme == "https") && pkg == null) return "http(s) links need the package of the app that opens them."
        return null
    }
}
