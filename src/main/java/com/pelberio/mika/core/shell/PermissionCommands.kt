package com.pelberio.mika.core.shell

/** The shell commands the helper runs to grant, revoke and restore Mika's recovery permissions. */
object PermissionCommands {
    private const val EXIT_MARK = "__mika_exit="

    /** The flattened component of Mika's accessibility service, as `enabled_accessibility_services` lists it. */
    fun accessibilityService(pkg: String): String = "$pkg/com.pelberio.mika.cap.phone.a11y.ScreenAccessibility"

    /** Writes [list] as the enabled services; accessibility stays on only while the list names any. */
    fun writeAccessibility(list: String): List<String> =
        if (list.isEmpty()) listOf(
            "settings delete secure enabled_accessibility_services",
            "settings put secure accessibility_enabled 0",
        ) else listOf(
            "settings put secure enabled_accessibility_services '$list'",
            "settings put secure accessibility_enabled 1",
        )

    fun grantWriteSecureSettings(pkg: String) = "pm grant $pkg android.permission.WRITE_SECURE_SETTINGS"

    fun revokeWriteSecureSettings(pkg: String) = "pm revoke $pkg android.permission.WRITE_SECURE_SETTINGS"

    fun whitelistAdd(pkg: String) = "cmd deviceidle whitelist +$pkg"

    fun whitelistRemove(pkg: String) = "cmd deviceidle whitelist -$pkg"

    /** [cmd] followed by a line carrying its exit code, for [exitCode]. */
    fun checked(cmd: String) = "$cmd; echo $EXIT_MARK$?"

    /** The exit code [checked] printed, or -1 when the output has none. */
    fun exitCode(output: String): Int =
        output.lineSequence().lastOrNull { it.startsWith(EXIT_MARK) }
            ?.removePrefix(EXIT_MARK)?.trim()?.toIntOrNull() ?: -1
}

/** The colon-separated `enabled_accessibility_services` value; `settings get` prints "null" when unset. */
object AccessibilityList {
    private fun entries(list: String): List<String> =
        list.trim().takeUnless { it == "null" }.orEmpty().split(':').filter { it.isNotBlank() }

    fun contains(list: String, me: String): Boolean = me in entries(list)

    fun with(list: String, me: String): String = (entries(list) - me + me).joinToString(":")

    fun without(list: String, me: String): String = (entries(list) - me).joinToString(":")
}

/** The six-digit wireless-debugging pairing code and its port, as a person types them. */
object PairingCode {
    fun normalize(raw: String): String? = raw.filter { !it.isWhitespace() }.takeIf { it.length == 6 && it.all(Char::isDigit) }

    fun port(raw: String): Int? = raw.trim().toIntOrNull()?.takeIf { it in 1..65535 }
}
