/*
 * Function object forwarding each call to the view model's takeOver.
 */
package com.pelberio.mika.ui

internal class StatusTakeOverFunction(
    private val vm: ChatViewModel,
) : () -> Unit {
    override fun invoke() = vm.takeOver()
}
