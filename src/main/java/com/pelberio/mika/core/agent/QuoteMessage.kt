package com.pelberio.mika.core.agent

/**
 * A message that quotes an earlier one: a header line naming whose words are quoted, the quoted
 * lines each marked with "> ", then the user's own words.
 */
object QuoteMessage {
    enum class From(val header: String) { You("[引用我说的]"), Mika("[引用 Mika 说的]") }

    data class Quote(val from: From, val text: String)

    data class Parsed(val quote: Quote?, val words: String)

    private const val MARK = "> "

    fun compose(quote: Quote?, words: String): String {
        if (quote == null) return words
        val quoted = quote.text.lines().joinToString("\n") { MARK + it }
        return listOf(quote.from.header + "\n" + quoted, words).filter { it.isNotEmpty() }.joinToString("\n\n")
    }

    /** The quote [text] opens with, if any, and the words after it. */
    fun parse(text: String): Parsed {
        val lines = text.lines()
        val from = From.entries.firstOrNull { it.header == lines.firstOrNull()?.trim() } ?: return Parsed(null, text)
        val quoted = lines.drop(1).takeWhile { it.startsWith(MARK) || it == MARK.trim() }
        if (quoted.isEmpty()) return Parsed(null, text)
        val rest = lines.drop(1 + quoted.size).joinToString("\n").trim()
        return Parsed(Quote(from, quoted.joinToString("\n") { it.removePrefix(MARK.trim()).removePrefix(" ") }), rest)
    }

    fun words(text: String): String = parse(text).words
}

/** What a conversation shows of its stored turns. */
object Conversation {
    /** The summary of where a cancelled turn stopped, once written into its note. */
    fun stopSummary(turn: Turn): String? = turn.note?.takeIf { it.isNotBlank() }
}
