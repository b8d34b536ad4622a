/*
 * Wraps ChatViewModel.expandPip as a no-argument callback object.
 */
package com.pelberio.mika.ui

class ExpandPipAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.expandPip()
}
