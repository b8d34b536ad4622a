package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.uistate.Verification

class WebScreen : WebPort {

    /** Types [text] into the focused field and reads it back, up to two attempts. Returns null
     *  once the field has lost focus, UNKNOWN when the value can't be read as text, MATCH when
     *  the collapsed value equals the collapsed [text], and MISMATCH after both attempts. */
    private suspend fun typeAndVerify(tab: WebTab, text: String, target: Target): Verification? {
        val expected = collapse(text)
        // The first attempt writes with keyed set and the second without, so a retry takes the
        // other insertText mode.
        repeat(2) { attempt ->
            if (!stillFocused(tab, target)) return null
            // A failed write goes straight on to the next attempt.
            if (write(tab, text, keyed = attempt == 0)) {
                awaitQuiet(tab, quietMs = 200, capMs = 1500)
                // A password or non-field value can't be compared as text, so it reports UNKNOWN
                // rather than MISMATCH.
                val after = script(tab).fieldValue(null) as? FieldValue.Text ?: return Verification.UNKNOWN
                val got = after.value ?: return Verification.UNKNOWN
                if (collapse(got) == expected) return Verification.MATCH
            }
        }
        return Verification.MISMATCH
    }

    /** Clears the field, then enters [text]: through the debugger's insertText first, and by
     *  committing the text through [WebInput] when that fails. */
    private suspend fun write(tab: WebTab, text: String, keyed: Boolean = false): Boolean {
        clear(tab)
        // Empty text is complete once cleared; returning true still lets the caller read back and
        // compare.
        if (text.isEmpty()) return true
        if (cdp(tab, "insertText") { it.insertText(text, keyed) }) return true
        return input(tab).commitText(text)
    }

    /** Clears the field: the debugger first, a select-all-delete when that fails, and a
     *  select-all with an empty commit when the re-read value is still not empty. */
    private suspend fun clear(tab: WebTab) {
        val input = input(tab)
        val chord = cdp(tab, "clear") { it.focusedFieldPrimary.selectAllAndDelete() }
        if (!chord) input.selectAllAndDelete()
        awaitQuiet(tab, 200, 1500)
        when (val value = script(tab).fieldValue(null)) {
            is FieldValue.Text -> if (collapse(value.value).isEmpty()) return
            is FieldValue.Password -> if (value.length <= 0) return
            FieldValue.NotAField -> return
        }
        // Reached for non-empty text or a password with positive length.
        input.selectAllAndCommitEmpty()
        awaitQuiet(tab, 200, 1500)
    }
}
