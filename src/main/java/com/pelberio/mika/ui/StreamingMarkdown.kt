/*
 * Turns a partial Markdown prefix into a steadier preview. If a code fence is still open, the text
 * is returned unchanged. Otherwise a trailing unfinished link or label is cut back to its label
 * text. Then a table-shaped tail without a complete divider is flattened. Finally, closers are
 * appended for inline code and emphasis that are still open. insideFence and closeInline both use
 * fenceLine, so they agree on where fences open and close.
 */
package com.pelberio.mika.ui

/** Makes an incomplete Markdown prefix stable enough for a renderer. */
object StreamingMarkdown {
    // Group 1 is the label text kept when an unfinished link or label is unwrapped.
    private val unfinishedLink = Regex("""!?\[([^\[\]\n]{0,256})\]\([^\s)]*$""")
    /**
     * The lookahead allows only whitespace between the label and the end of input, so "see [doc"
     * matches but "[doc] more" does not.
     */
    private val unfinishedLabel = Regex("""!?\[([^\[\]\n]{0,256})(?=\s*$)""")
    /**
     * Group 1 is the fence run: three or more backticks or tildes after at most three spaces.
     * Group 2 is the rest of the line, which must be blank for a closing fence.
     */
    private val fenceLine = Regex("""^ {0,3}(`{3,}|~{3,})(.*)$""")

    fun preview(markdown: String): String {
        // Text inside an open fence is code, so rewriting it would corrupt what the user sees.
        if (markdown.isEmpty() || insideFence(markdown)) return markdown
        val openLink =
            unfinishedLink.find(markdown) ?: unfinishedLabel.find(markdown)
        val withoutOpenLink = openLink?.let {
            // The whole match, including any leading "!", is replaced by group 1 alone.
            markdown.replaceRange(
                it.range,
                it.groupValues[1],
            )
        } ?: markdown
        // Tables are softened before inline closing, so the closers are computed on the flattened
        // text.
        return closeInline(softenPendingTable(withoutOpenLink))
    }

    /**
     * A fence closes only on a line using the same character, a run at least as long, and a blank
     * remainder. For example, "~~~\n```" stays open and returns true, while "```kotlin\nx\n```"
     * returns false.
     */
    private fun insideFence(source: String): Boolean {
        var fence: String? = null
        source.lineSequence().forEach { line ->
            val close = fenceLine.matchEntire(line) ?: return@forEach
            val marker = close.groupValues[1]
            when (val active = fence) {
                null -> fence = marker
                else -> if (marker.first() == active.first() &&
                    marker.length >= active.length &&
                    close.groupValues[2].isBlank()
                ) {
                    fence = null
                }
            }
        }
        return fence != null
    }

    // Until a table has a complete divider row, a trailing table-shaped line
    // is flattened so it does not render as a table yet.
    private fun softenPendingTable(source: String): String {
        val lines = source.split('\n').toMutableList()
        // If any header line starting with "|" is followed by a matching complete divider, the
        // text is already a table and is returned untouched.
        lines.zipWithNext().forEach { (header, divider) ->
            if (header.trimStart().startsWith('|') &&
                completeDivider(divider, columns = cells(header).size)
            ) return source
        }
        // A partial divider under a header is hidden and the header flattened.
        val last = lines.lastIndex
        val tail = lines[last]
        val isDividerPrefix =
            last > 0 && tail.trim().all { it in "|:- " }
        if (isDividerPrefix && lines[last - 1].trimStart().startsWith('|')) {
            // The cells are joined with no separator, so "| a | b |" becomes "ab".
            lines[last - 1] = cells(lines[last - 1]).joinToString("")
            lines[last] = ""
            return lines.joinToString("\n")
        }
        if (tail.trimStart().startsWith('|')) {
            lines[last] = cells(tail).joinToString("")
        }
        return lines.joinToString("\n")
    }

    /**
     * Strips outer whitespace and bars, then splits on "|" and trims each cell. For example, "| a
     * |b|" gives ["a", "b"].
     */
    private fun cells(line: String): List<String> =
        line.trim().trim('|').split('|').map(String::trim)

    /**
     * Every cell must be dashes with optional edge colons, and the cell count must equal the
     * header's. So "|---|:-:|" is complete for two columns.
     */
    private fun completeDivider(line: String, columns: Int): Boolean {
        if (columns <= 0) return false
        val values = cells(line)
        return values.size == columns &&
            values.all { Regex("""^:?-{1,}:?$""").matches(it) }
    }

    /**
     * Returns 0 when start is past the end or holds a different character.
     */
    private fun runLength(
        source: String,
        start: Int,
        marker: Char,
    ): Int {
        var index = start
        while (index < source.length && source[index] == marker) index++
        return index - start
    }

    /**
     * index is the marker's position in the source. The final pass uses it to tell whether the
     * marker ends the text.
     */
    private data class Open(
        val marker: String,
        val index: Int,
    )

    /**
     * Walks the source once and pushes each opener onto stack. result is changed only after the
     * walk, by appending closers or trimming markers at the end.
     */
    private fun closeInline(source: String): String {
        var result = source
        val stack = mutableListOf<Open>()
        var index = 0
        var codeOpen: String? = null
        var fence: String? = null
        var lineStart = true
        while (index < source.length) {
            // Fence lines are only recognised at the start of a line.
            if (lineStart) {
                val fenceEnd = source.indexOf('\n', index).let {
                    if (it < 0) source.length else it
                }
                val match = fenceLine.matchEntire(source.substring(index, fenceEnd))
                if (match != null) {
                    val marker = match.groupValues[1]
                    when (val active = fence) {
                        null -> fence = marker
                        else -> if (marker.first() == active.first() &&
                            marker.length >= active.length &&
                            match.groupValues[2].isBlank()
                        ) {
                            fence = null
                        }
                    }
                    // Moves to the line break so the fence line's backticks are not read as inline
                    // code.
                    index = fenceEnd
                    continue
                }
            }

            val c = source[index]
            if (c == '\n') {
                index++
                lineStart = true
                continue
            }
            lineStart = false
            if (fence != null) {
                index++
                continue
            }
            when {
                // Skips the escaped character. The clamp keeps a trailing backslash from moving
                // past the end.
                c == '\\' -> index = (index + 2).coerceAtMost(source.length)
                // Skips a link destination, so "_" or "*" inside a URL is not treated as emphasis.
                c == ']' && source.getOrNull(index + 1) == '(' &&
                    source.indexOf(')', index + 2) >= 0 ->
                    index = source.indexOf(')', index + 2) + 1

                c == '`' -> {
                    val length = runLength(source, index, '`')
                    val marker = "`".repeat(length)
                    // Only a run of the same length closes the span. In "`a``b" the "``" is
                    // content, and "`" gets appended at the end.
                    if (codeOpen == marker) {
                        // While code is open, nothing else is pushed, so the code marker is always
                        // on top.
                        stack.removeAt(stack.lastIndex)
                        codeOpen = null
                    } else if (codeOpen == null) {
                        stack += Open(marker, index)
                        codeOpen = marker
                    }
                    index += length
                }

                codeOpen == null && c in "*_~" -> {
                    val initial = runLength(source, index, c)
                    val previous = source.getOrNull(index - 1)
                    val next = source.getOrNull(index + initial)
                    // A run can close only after a non-space. It can open only before a non-space
                    // and after the start, a space or another marker.
                    val canClose = previous != null &&
                        !previous.isWhitespace()
                    val canOpen = (next == null || !next.isWhitespace()) &&
                        (previous == null || previous.isWhitespace() ||
                            previous in "*_~")

                    var remaining = initial
                    var offset = 0
                    // The run is consumed in pieces. Each piece either closes a matching opener
                    // that fits or counts as a new opener of two or one characters. A new opener
                    // is pushed only when canOpen holds.
                    while (remaining > 0) {
                        val top = stack.lastOrNull()
                        val used = if (
                            canClose && top != null && top.marker.first() == c &&
                            top.marker.length <= remaining
                        ) {
                            stack.removeAt(stack.lastIndex)
                            top.marker.length
                        } else {
                            val length = if (remaining >= 2) 2 else 1
                            // A single tilde never opens a strikethrough.
                            if (canOpen && (c != '~' || length != 1)) {
                                stack += Open("$c".repeat(length), index + offset)
                            }
                            length
                        }
                        remaining -= used
                        offset += used
                    }
                    index += initial
                }

                else -> index++
            }
        }
        // Close unmatched markers; a marker dangling at the very end is dropped instead.
        stack.asReversed().forEach { item ->
            val endIndex = item.index + item.marker.length
            // A marker with nothing after it is dropped instead of closed. For example, "a **"
            // becomes "a ". Items are handled last-first, so earlier markers can become the tail
            // in turn.
            if (endIndex == result.length) {
                result = result.dropLast(item.marker.length)
            } else {
                // Closers are added innermost first. For example, "**bold *it" becomes "**bold
                // *it***".
                result += item.marker
            }
        }
        return result
    }
}
