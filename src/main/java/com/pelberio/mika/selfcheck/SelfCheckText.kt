package com.pelberio.mika.selfcheck

import java.text.Normalizer

/** Text comparisons of the self-check, blind to case, width forms and runs of spaces. */
internal object SelfCheckText {
    private val SPACES = Regex("\\s+")

    private fun norm(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKC).replace(SPACES, " ").trim().lowercase()

    /** Whether [haystack] holds [needle]; a null haystack holds nothing. */
    fun contains(haystack: String?, needle: String): Boolean = haystack != null && norm(needle) in norm(haystack)

    fun same(a: String?, b: String): Boolean = a != null && norm(a) == norm(b)

    /**
     * A translated text with a number in it: [template] is the text formatted with [sentinel] in
     * the number's place; any number there matches.
     */
    class Numbered(template: String, sentinel: String) {
        private val pattern = norm(template).split(sentinel).joinToString("\\d+") { Regex.escape(it) }.toRegex()

        fun matches(text: String?): Boolean = text != null && pattern.matches(norm(text))
    }
}
