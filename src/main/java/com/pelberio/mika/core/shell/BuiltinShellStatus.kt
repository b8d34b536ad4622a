package com.pelberio.mika.core.shell

/** Where the built-in shell helper (reached over wireless debugging) stands. */
sealed class BuiltinShellStatus {
    data object Running : BuiltinShellStatus()
    data object NotPaired : BuiltinShellStatus()
    data object Connecting : BuiltinShellStatus()
    data object WirelessDebuggingOff : BuiltinShellStatus()
    data class Failed(val reason: BuiltinShellFailure, val fix: BuiltinShellFix) : BuiltinShellStatus()
}
