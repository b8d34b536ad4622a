/*
 * Wraps ChatViewModel.dismissRejected as a no-argument callback object.
 */
package com.pelberio.mika.ui

class DismissRejectedAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissRejected()
}
