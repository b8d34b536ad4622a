package com.pelberio.mika.core.memory

/** What the user said in this conversation, that a saved memory or skill must quote. */
class Utterances(val texts: List<String>) {
    private val plain = texts.map(::squeeze)

    fun isNotEmpty(): Boolean = texts.isNotEmpty()

    /** Whether [quote] is, whitespace aside, part of something the user said. */
    operator fun contains(quote: String): Boolean {
        val q = squeeze(quote)
        return q.isNotEmpty() && plain.any { q in it }
    }

    /** The specifics (numbers) in [text] that [quote] does not hold. */
    fun unsupportedSpecifics(text: String, quote: String): List<String> {
        val said = NUMBER.findAll(quote).map { it.value }.toSet()
        return NUMBER.findAll(text).map { it.value }.filter { it !in said }.distinct().toList()
    }

    private companion object {
        val NUMBER = Regex("[0-9]+(?:[.:][0-9]+)*")
        fun squeeze(s: String) = s.filterNot(Char::isWhitespace)
    }
}
