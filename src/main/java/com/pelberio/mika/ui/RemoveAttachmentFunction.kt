/*
 * Forwards an attachment key to the view model's removeAttachment.
 */
package com.pelberio.mika.ui

internal class RemoveAttachmentFunction(
    private val vm: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(key: String) = vm.removeAttachment(key)
}
