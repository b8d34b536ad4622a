package com.pelberio.mika.core.userscreen

/** The markup a message uses to quote shared screens: `[screen:<id>]`, ahead of the user's words. */
object UserScreenMessage {
    private val REF = Regex("""\[screen:([A-Za-z0-9_-]{1,64})]""")

    /** A message's quoted screen ids, in order, and its words without the quotes. */
    class Parsed(val screens: List<String>, val words: String) {
        val hasScreen: Boolean get() = screens.isNotEmpty()
    }

    /** The message quoting the screen [id], followed by [words]. */
    fun compose(id: String, words: String): String =
        "[screen:$id]" + words.trim().let { if (it.isEmpty()) "" else " $it" }

    fun has(text: String): Boolean = REF.containsMatchIn(text)

    fun parse(raw: String): Parsed =
        Parsed(REF.findAll(raw).map { it.groupValues[1] }.toList(), REF.replace(raw, "").trim())

    internal fun replace(text: String, each: (String) -> String): String = REF.replace(text) { each(it.groupValues[1]) }
}
