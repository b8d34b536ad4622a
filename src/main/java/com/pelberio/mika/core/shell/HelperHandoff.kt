package com.pelberio.mika.core.shell

/** Checks a phone helper's handoff against who the system says is calling. */
object HelperHandoff {
    /** The users adb's shell runs as: shell, or root after `adb root`. */
    private val SHELL_UIDS = setOf(2000, 0)

    enum class Reject { NotShell, IdentityMismatch, ApkMismatch, NoBinder, BadNonce, BinderElsewhere }

    /** Why the handoff is refused, or null when the caller is the shell-run helper of this APK holding a binder. */
    fun check(
        callingUid: Int,
        callingPid: Int,
        claimedUid: Int,
        claimedPid: Int,
        apk: String?,
        installedApk: String,
        hasBinder: Boolean,
    ): Reject? = when {
        callingUid !in SHELL_UIDS -> Reject.NotShell
        claimedUid != callingUid || claimedPid != callingPid -> Reject.IdentityMismatch
        apk != installedApk -> Reject.ApkMismatch
        !hasBinder -> Reject.NoBinder
        else -> null
    }

    /** The command a computer runs over USB to start the helper script at [absolutePath]. */
    fun usbCommand(absolutePath: String): String =
        "adb shell sh " + absolutePath.replaceFirst(Regex("^/storage/emulated/0/"), "/sdcard/")
}
