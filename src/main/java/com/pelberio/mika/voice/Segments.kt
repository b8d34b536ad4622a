package com.pelberio.mika.voice

import com.pelberio.mika.voice.SpeechEvent.Partial

/**
 * Cross-session segment accumulator — a pure, clock-free state machine (no Android).
 *
 * We keep one logical growing hypothesis: completed segments (each a finished engine
 * result) in `done`, and the in-progress tail in `pending`. `partial` only replaces
 * `pending`; `segmentDone` moves its text into `done`. So a garbled recognizer can shrink
 * at most its in-progress tail; no established text is dropped.
 */
class Segments {
    private var done = ""          // completed segments
    private var pending = ""       // in-progress tail

    fun full(): String = join(done, pending).trim()

    /**
     * Each partial replaces the whole tail and leaves done untouched, so a shorter partial can
     * only shrink pending.
     */
    fun partial(text: String): String { pending = text.trim(); return full() }

    /** A finished recognizer session's text. Accumulate as one growing hypothesis so partials extend it, instead
     * of replacing the buffer. */
    fun segmentDone(text: String) { done = join(done, text.trim()); pending = "" }

    companion object {
        /** Punctuation that attaches to the preceding text without a space. */
        private const val ATTACHED = ",.!?;:)"

        /** ~last 4 displayed chars stay as the in-progress tail; the rest is finalized. Counts **code points** (not UTF-16 units) so a
         * cut never lands inside a non-BMP codepoint (emoji/rare CJK) — `substring` would otherwise emit a malformed final. */
        private const val TAIL = 4

        /** Split a snapshot into (final, volatile tail), by code point. */
        fun split(full: String): Partial {
            val n = full.codePointCount(0, full.length)
            // Text of up to TAIL code points stays entirely volatile, and empty input gives two
            // empty strings.
            if (n <= TAIL) return Partial("", full)
            // With 6 code points, cut is the UTF-16 index just after the 2nd code point, so a
            // surrogate pair is never split.
            val cut = full.offsetByCodePoints(0, n - TAIL)
            return Partial(full.substring(0, cut), full.substring(cut))
        }

        private fun join(a: String, b: String): String {
            // If either side is empty, the other is returned as-is, so no stray space is added.
            if (a.isEmpty()) return b
            if (b.isEmpty()) return a
            // No space inside continuous-script runs (CJK/kana), next to whitespace, or before punctuation that attaches.
            // Otherwise a space.
            val last = a.codePointBefore(a.length)
            val first = b.codePointAt(0)
            val attached = ATTACHED.contains(first.toChar())
            // For example, "hello"+"world" gives "hello world", "你好"+"world" gives "你好world", and
            // "ok"+"," gives "ok,".
            val noSpace = noSpace(last) || noSpace(first) || attached
            return if (noSpace) a + b else "$a $b"
        }

        /** Whether no space is wanted next to [cp] — CJK/kana/fullwidth (CJK runs) or whitespace. */
        private fun noSpace(cp: Int): Boolean {
            if (Character.isWhitespace(cp)) return true
            val script = Character.UnicodeScript.of(cp)
            if (script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA) return true
            val block = Character.UnicodeBlock.of(cp)
            return block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
                block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
        }
    }
}
