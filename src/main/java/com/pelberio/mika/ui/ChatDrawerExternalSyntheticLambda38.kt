/*
 * Stores a Prerequisites.Check, the DrawerSections, flags, actions, a selection callback and
 * composable content, and when invoked with a Composer and an int passes all of them, then those
 * two values, to drawerSectionsContent, returning its result.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.settings.Prerequisites

// Holds the captured section arguments and forwards them to drawerSectionsContent.
class ChatDrawerExternalSyntheticLambda38(
    val check: Prerequisites.Check,
    val sections: DrawerSections,
    val firstFlag: Boolean,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val fourthAction: () -> Unit,
    val fifthAction: () -> Unit,
    val sixthAction: () -> Unit,
    val onSelect: (DrawerConversation) -> Unit,
    val seventhAction: () -> Unit,
    val secondFlag: Boolean,
    val content: Function2<Composer, Int, Unit>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * Order matters: seven () -> Unit actions surround onSelect, so swapping any two of them
     * compiles but routes each callback to the wrong slot.
     */
    override fun invoke(composer: Composer, flags: Int): Any? =
        drawerSectionsContent(
            check, sections, firstFlag, firstAction, secondAction, thirdAction, fourthAction,
            fifthAction, sixthAction, onSelect, seventhAction, secondFlag, content,
            changed, changed1, defaults, composer, flags,
        )
}
