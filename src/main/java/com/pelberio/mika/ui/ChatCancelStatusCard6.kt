/*
 * No-argument function object whose every call runs viewModel.cancel() and nothing else.
 */
package com.pelberio.mika.ui

private class ChatCancelStatusCard6(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancel()
}
