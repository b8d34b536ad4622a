/*
 * No-argument callback; each invocation just calls viewModel.resume() and returns Unit.
 */
package com.pelberio.mika.ui

private class ChatResumeStatusCard6(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.resume()
}
