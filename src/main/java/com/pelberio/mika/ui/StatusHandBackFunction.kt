/*
 * Function object forwarding each call to the view model's handBack.
 */
package com.pelberio.mika.ui

internal class StatusHandBackFunction(
    private val vm: ChatViewModel,
) : () -> Unit {
    override fun invoke() = vm.handBack()
}
