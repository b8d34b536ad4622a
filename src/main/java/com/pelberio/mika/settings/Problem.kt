package com.pelberio.mika.settings

import com.pelberio.mika.core.shell.BuiltinShellStatus

/** Something in the phone's setup that keeps Mika from working, shown on the settings pages. */
sealed interface Problem {
    /** Mika's accessibility service is not running. */
    data object Accessibility : Problem

    /** The built-in phone helper is not connected ([status] says how). */
    data class PhoneHelper(val status: BuiltinShellStatus) : Problem

    /** Android is too old for the phone helper. */
    data object SystemTooOld : Problem

    /** The focus may leave the agent's display and reach the user's screen. */
    data object FocusMayLeak : Problem
}
