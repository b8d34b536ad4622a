/*
 * Function object forwarding each call to the view model's finishedMyself.
 */
package com.pelberio.mika.ui

internal class StatusFinishedFunction(
    private val vm: ChatViewModel,
) : () -> Unit {
    override fun invoke() = vm.finishedMyself()
}
