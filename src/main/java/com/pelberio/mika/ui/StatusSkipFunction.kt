/*
 * Function object forwarding each call to the view model's skip.
 */
package com.pelberio.mika.ui

internal class StatusSkipFunction(
    private val vm: ChatViewModel,
) : () -> Unit {
    override fun invoke() = vm.skip()
}
