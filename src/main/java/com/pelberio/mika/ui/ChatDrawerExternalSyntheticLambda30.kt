/*
 * Captures a conversation, the view model, text, a nullable conversation state and animation
 * objects; a no-argument call runs deleteConversation with them and returns its result.
 */
package com.pelberio.mika.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured arguments and forwards them to deleteConversation.
class ChatDrawerExternalSyntheticLambda30(
    val conversation: DrawerConversation,
    val viewModel: ChatViewModel,
    val text: String,
    val conversationState: MutableState<DrawerConversation?>,
    val scope: CoroutineScope,
    val flag: Boolean,
    val animatable: Animatable<Float, AnimationVector1D>,
    val flagState: MutableState<Boolean>,
) : () -> Any? {

    /**
     * Conversation comes first here, ahead of viewModel, to match deleteConversation's parameter
     * order; openConversation's wrapper puts viewModel first instead.
     */
    override fun invoke(): Any? =
        deleteConversation(conversation, viewModel, text, conversationState, scope, flag, animatable, flagState)
}
