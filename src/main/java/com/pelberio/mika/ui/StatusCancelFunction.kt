/*
 * Function object forwarding each call to the view model's cancel.
 */
package com.pelberio.mika.ui

internal class StatusCancelFunction(
    private val vm: ChatViewModel,
) : () -> Unit {
    override fun invoke() = vm.cancel()
}
