/*
 * Stores the drawer arguments at construction and, when invoked with a Composer and an int, hands
 * all of them to chatDrawerContent in field order, followed by those two values, returning
 * whatever that call returns.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.settings.Prerequisites
import kotlinx.coroutines.flow.Flow

// Holds the captured drawer arguments and forwards them to chatDrawerContent.
class ChatDrawerExternalSyntheticLambda20(
    val viewModel: ChatViewModel,
    val check: Prerequisites.Check,
    val firstFlag: Boolean,
    val firstAction: () -> Unit,
    val flow: Flow<*>,
    val onSelect: (DrawerConversation) -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val fourthAction: () -> Unit,
    val fifthAction: () -> Unit,
    val sixthAction: () -> Unit,
    val seventhAction: () -> Unit,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val eighthAction: () -> Unit,
    val content: Function3<Any?, Composer, Int, Unit>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * Arguments are positional: eight actions share the type () -> Unit and three flags are
     * Boolean, so reordering constructor fields still compiles but wires callbacks and flags to
     * the wrong slots.
     */
    override fun invoke(composer: Composer, flags: Int): Any? =
        chatDrawerContent(
            viewModel, check, firstFlag, firstAction, flow, onSelect, secondAction, thirdAction,
            fourthAction, fifthAction, sixthAction, seventhAction, secondFlag, thirdFlag, eighthAction,
            content, changed, changed1, defaults, composer, flags,
        )
}
