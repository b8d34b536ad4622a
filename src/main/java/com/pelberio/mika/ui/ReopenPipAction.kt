/*
 * Wraps ChatViewModel.reopenPip as a no-argument callback object.
 */
package com.pelberio.mika.ui

class ReopenPipAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.reopenPip()
}
