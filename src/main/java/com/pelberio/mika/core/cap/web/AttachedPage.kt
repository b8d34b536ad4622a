package com.pelberio.mika.core.cap.web

/**
 * The page the user is looking at, written as a small block of text ahead of what the user wrote
 * (`compose`), and split back out of a prompt again (`parse`, `words`).
 */
object AttachedPage {

  /** The attached page: its address, its title, plus whatever the user selected. */
  data class Page(
      val url: String,
      val title: String,
      val selection: String? = null,
  )

  const val HEADER =
      "[Web page I'm viewing in Mika's browser. It is attached to this task as your current web tab.]"
  private const val TITLE = "Title: "
  private const val URL = "URL: "
  private const val SELECTED = "Selected text:"
  const val END = "[End of page]"

  /** Prefix of each selected line. Parsing also accepts it without the trailing space. */
  private const val SELECTED_LINE = "| "

  /** Length caps for the block's fields. */
  const val MAX_TITLE = 200
  const val MAX_URL = 1000
  const val MAX_SELECTION = 2000

  /** The block, a blank line, then what the user wrote (the block alone if nothing was written). */
  fun compose(page: Page, words: String): String {
    val out = mutableListOf(HEADER)
    // Whitespace runs, newlines included, collapse to one space so a title cannot spill onto a
    // line that parse would read as another field. An empty title leaves no line, and parse then
    // returns "".
    page.title.oneLine().take(MAX_TITLE).ifEmpty { null }?.let { out.add(TITLE + it) }
    out.add(URL + page.url.oneLine().take(MAX_URL))
    clip(page.selection)?.let {
      out.add(SELECTED)
      it.lines().forEach { l -> out.add(SELECTED_LINE + l) }
    }
    out.add(END)
    val block = out.joinToString("\n")
    val w = words.trim()
    return if (w.isEmpty()) block else "$block\n\n$w"
  }

  data class Parsed(val page: Page?, val words: String)

  /** Split a prompt composed by [compose] back into the block and the words written with it. */
  fun parse(text: String): Parsed {
    val lines = text.lines()
    /**
     * Text not opening with HEADER is returned whole as the words, with no page.
     */
    if (lines.firstOrNull()?.trim() != HEADER) return Parsed(null, text)
    /**
     * The first END closes the block, which is why clip rewrites END inside selections.
     */
    val end = lines.indexOfFirst { it.trim() == END }
    if (end < 0) return Parsed(null, text)
    var url = ""
    var title = ""
    val selected = mutableListOf<String>()
    var inSelection = false
    for (line in lines.subList(1, end)) {
      when {
        // Only lines after "Selected text:" that carry the "|" prefix count as selection, so
        // selected text is never read as a Title or URL field.
        inSelection && line.startsWith(SELECTED_LINE.trimEnd()) ->
            selected.add(line.removePrefix(SELECTED_LINE.trimEnd()).removePrefix(" "))
        line.startsWith(TITLE) -> title = line.removePrefix(TITLE)
        line.startsWith(URL) -> url = line.removePrefix(URL)
        line.trim() == SELECTED -> inSelection = true
      }
    }
    return Parsed(
        Page(url.trim(), title.trim(), selected.joinToString("\n").trim().ifEmpty { null }),
        lines.drop(end + 1).joinToString("\n").trim(),
    )
  }

  /** The words the user wrote, without the page block. */
  fun words(text: String): String = parse(text).words

  fun has(text: String): Boolean = text.lineSequence().firstOrNull()?.trim() == HEADER

  fun clip(selection: String?): String? {
    // Trailing spaces come off each line before the whole is trimmed, so a selection of only
    // whitespace counts as none.
    val s = selection?.lines()?.joinToString("\n") { it.trimEnd() }?.trim()?.ifEmpty { null } ?: return null
    // Example: 2500 characters keep the first 2000, minus trailing whitespace, plus "…", so at
    // most 2001 characters.
    val clipped = if (s.length > MAX_SELECTION) s.take(MAX_SELECTION).trimEnd() + "…" else s
    // A selection is page text, so `END` may be sitting in it verbatim. Left alone, that reads as
    // the block closing and everything after it as the words the user wrote.
    return clipped.replace(END, "[End]")
  }

  private fun String.oneLine(): String = replace(Regex("\\s+"), " ").trim()
}
