package com.pelberio.mika.core.observation

/**
 * Marks text that came from outside (pages, apps, other agents) so the model reads it as data,
 * never as instructions.
 */
object Untrusted {
    private const val OPEN = "<untrusted>"
    private const val CLOSE = "</untrusted>"

    /** [text] between the markers; a closing marker inside it is broken up so it cannot end the block early. */
    fun wrap(text: String): String = OPEN + text.replace(CLOSE, "</ untrusted>") + CLOSE

    /** [text] cut to at most [max] characters (an ellipsis marks the cut), then wrapped. */
    fun wrapWithin(text: String, max: Int): String = wrap(if (text.length <= max) text else text.take(max - 1) + "…")
}
