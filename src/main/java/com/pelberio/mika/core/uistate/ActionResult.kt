package com.pelberio.mika.core.uistate

/** Outcome of one input action on a screen (phone or web page). */
sealed interface ActionResult {
    /** The action ran; web actions fill in what they could observe, phone actions leave the defaults. */
    data class Ok(
        val changed: Boolean? = null,
        val navigatedHost: String? = null,
        val relocated: Boolean = false,
        val relocatedTo: String? = null,
        val note: String? = null,
        val networkQuiet: Boolean? = null,
        val hint: String? = null,
        val verification: Verification? = null,
        val reloaded: Boolean = false,
        val guidance: String? = null,
        val authShapedPage: Boolean? = null,
        val navigated: Boolean = false,
        val navigatedUrl: String? = null,
        val password: Boolean = false,
        val corrected: Boolean = false,
        val focusChanged: Boolean = false,
    ) : ActionResult

    /** The action did not run; [reason] is a snake_case code. */
    data class Failed(val reason: String, val hint: String? = null) : ActionResult
}

/** Whether a field read back after typing holds what was meant. */
enum class Verification { MATCH, MISMATCH, UNKNOWN }
