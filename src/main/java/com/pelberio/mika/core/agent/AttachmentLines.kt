package com.pelberio.mika.core.agent

import kotlin.text.Regex

/**
 * The one shape an attached file takes when it is written into a prompt: a line of its own,
 * `附件:/workspace/<stored-name>(<size>)`.
 */
internal object AttachmentLines {

    /**
     * This must match the literal in LINE, or lines built by line() will no longer parse.
     */
    private const val PREFIX = "附件:"
    /**
     * The greedy path takes any inner parentheses, and the last one holds the size. E.g.
     * "附件:/workspace/a(1).png(2.5 KB)" gives path "/workspace/a(1).png" and size "2.5 KB".
     */
    private val LINE = Regex("""^附件:(/workspace/.+)\((\d+(?:\.\d+)? (?:B|KB|MB))\)$""")

    /** The line for one stored file. */
    fun line(path: String, size: String): String = "$PREFIX$path($size)"

    /** A prompt's text and its files joined into a single string. */
    fun compose(text: String, files: List<Pair<String, String>>): String =
        (listOf(text).filter { it.isNotEmpty() } + files.map { (path, size) -> line(path, size) })
            .joinToString("\n")

    /**
     * Everything in [text] that is an attached-file line, and whatever is not ([Parsed.words]).
     * A prompt without attachments comes back whole, trimmed.
     */
    fun parse(text: String): Parsed {
        val files = mutableListOf<Pair<String, String>>()
        val words = mutableListOf<String>()
        for (raw in text.lines()) {
            // Lines are trimmed only for matching. Non-matching lines keep their own spacing.
            val m = LINE.matchEntire(raw.trim())
            if (m != null) files += m.groupValues[1] to m.groupValues[2] else words += raw
        }
        // With no files, the original text is returned trimmed, blank lines included.
        return if (files.isEmpty()) Parsed(emptyList(), text.trim())
        else Parsed(files, words.joinToString("\n").trim())
    }

    /** The words [text] asks in, whatever files rode along with it. */
    fun words(text: String): String = parse(text).let { if (it.files.isNotEmpty()) it.words else text }

    /**
     * Files are (path, size) pairs in their order of appearance, the same shape compose takes.
     */
    internal data class Parsed(val files: List<Pair<String, String>>, val words: String)
}
