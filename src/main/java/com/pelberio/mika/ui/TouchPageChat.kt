package com.pelberio.mika.ui

/** Mark the page chat as touched. */
internal class TouchPageChat(private val chat: PageChat) : () -> Unit {
    /**
     * Usable as a plain callback; each invocation calls chat.touched() once.
     */
    override fun invoke() = chat.touched()
}
