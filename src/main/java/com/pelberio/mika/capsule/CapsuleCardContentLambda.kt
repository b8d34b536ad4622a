/*
 * Wraps a CapsuleCardContent call in a composable function object that holds every argument until
 * Compose invokes it.
 */
package com.pelberio.mika.capsule

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

private class CapsuleCardContentLambda(
    private val chat: CardView.Chat,
    private val thread: ChatThread?,
    private val actions: CardActions,
    private val bubble: @Composable (String) -> Unit,
    private val maxWidth: Dp,
    private val modifier: Modifier,
    private val footer: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The last four arguments bind by position, so their order must match CapsuleCardContent's
        // parameter list.
        CapsuleCardContent(
            chat = chat,
            thread = thread,
            actions = actions,
            bubble,
            maxWidth,
            modifier,
            footer,
        )
    }
}
