/*
 * Acts as a () -> Unit callback, delegating each call to viewModel.cancel().
 */
package com.pelberio.mika.ui

private class ChatCancelStatusCard7(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancel()
}
