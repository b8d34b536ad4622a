/*
 * Wraps ChatViewModel.collapsePip as a no-argument callback object.
 */
package com.pelberio.mika.ui

class CollapsePipAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.collapsePip()
}
