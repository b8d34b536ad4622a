package com.pelberio.mika.core.cap.web.cdp

import com.pelberio.mika.core.uistate.CdpKeys

/** What choosing an option in a `<select>` came to. */
sealed class SelectOutcome {
    object NotASelect : SelectOutcome()
    object Disabled : SelectOutcome()
    class OptionDisabled(val text: String) : SelectOutcome()
    class NoSuchOption(val available: List<String>) : SelectOutcome()
    class NotApplied(val text: String) : SelectOutcome()
    class Selected(val index: Int, val text: String, val changed: Boolean, val byScript: Boolean) : SelectOutcome()
}

class SelectOption(val text: String, val value: String, val disabled: Boolean)

object SelectMatch {
    /** The option shown as [wanted], else the one whose value it is, else one matching it ignoring case. */
    fun indexOf(options: List<SelectOption>, wanted: String): Int? {
        val w = wanted.trim()
        return options.indexOfFirst { it.text == w }.takeIf { it >= 0 }
            ?: options.indexOfFirst { it.value == w }.takeIf { it >= 0 }
            ?: options.indexOfFirst { it.text.equals(w, ignoreCase = true) }.takeIf { it >= 0 }
    }
}

/** Splits text into runs typed key by key (every character has a named key) and runs inserted whole. */
object TypingRuns {
    class Run(val text: String, val keyed: Boolean)

    fun split(text: String): List<Run> {
        val runs = mutableListOf<Run>()
        val sb = StringBuilder()
        var keyed = true
        for (c in text) {
            val k = CdpKeys.named(c.toString()) != null
            if (sb.isNotEmpty() && k != keyed) {
                runs += Run(sb.toString(), keyed)
                sb.clear()
            }
            keyed = k
            sb.append(c)
        }
        if (sb.isNotEmpty()) runs += Run(sb.toString(), keyed)
        return runs
    }
}
