/*
 * Captures a conversation, a nullable conversation state and animation objects; a no-argument call
 * runs collapseConversations with them and returns its result.
 */
package com.pelberio.mika.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured arguments and forwards them to collapseConversations.
class ChatDrawerExternalSyntheticLambda29(
    val conversation: DrawerConversation,
    val conversationState: MutableState<DrawerConversation?>,
    val scope: CoroutineScope,
    val flag: Boolean,
    val animatable: Animatable<Float, AnimationVector1D>,
    val flagState: MutableState<Boolean>,
) : () -> Any? {

    /**
     * The same scope, animatable and flagState go into every call, so repeated calls act on one
     * shared animation and flag.
     */
    override fun invoke(): Any? =
        collapseConversations(conversation, conversationState, scope, flag, animatable, flagState)
}
