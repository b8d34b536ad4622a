/*
 * Captures a conversation, its text, the view model and animation state so that a no-argument call
 * runs openConversation with them and returns that call's result.
 */
package com.pelberio.mika.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured arguments and forwards them to openConversation.
class ChatDrawerExternalSyntheticLambda28(
    val viewModel: ChatViewModel,
    val text: String,
    val conversation: DrawerConversation,
    val scope: CoroutineScope,
    val flag: Boolean,
    val animatable: Animatable<Float, AnimationVector1D>,
    val flagState: MutableState<Boolean>,
) : () -> Any? {

    /**
     * Fields are passed in constructor order, which must match openConversation's parameter list.
     */
    override fun invoke(): Any? =
        openConversation(viewModel, text, conversation, scope, flag, animatable, flagState)
}
