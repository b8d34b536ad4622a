/*
 * Composes the attachment panel from the current attachments in the UI state, wiring attach and
 * toggle to the view model.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class AttachPanelContent(
    private val vm: ChatViewModel,
    private val uiDelegate: State<ChatUi>,
) : @Composable () -> Unit {
    /**
     * Both method references are remembered per vm, so AttachPanelHost gets the same callbacks
     * across recompositions.
     */
    @Composable
    override fun invoke() = AttachPanelHost(
        uiDelegate.value.attachments,
        remember(vm) { vm::attach },
        remember(vm) { vm::toggleAttachment },
    )
}
