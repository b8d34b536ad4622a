/*
 * Callable with no arguments; each invocation simply forwards to viewModel.cancel().
 */
package com.pelberio.mika.ui

private class ChatCancelStatusCard4(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancel()
}
