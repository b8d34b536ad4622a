/*
 * Wraps ChatViewModel.clearQuote as a no-argument callback object.
 */
package com.pelberio.mika.ui

class ClearQuoteAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearQuote()
}
