/*
 * Renders one drawer conversation row as a full-width column that records its window bounds, draws
 * a card surface when the conversation is current, and dims to 45% opacity when disabled. Rows
 * with a non-null id use combined clicks, so a long press gives haptic feedback and passes the
 * conversation and the row's last measured bounds to onLongPress. Rows without an id take plain
 * clicks only. Disabled rows ignore taps either way.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * The card background and the clip both use this shape, so the highlight and the ripple share 15dp
 * corners.
 */
private val NavShape = RoundedCornerShape(15.dp)
@Composable
internal fun ConversationEntry(
    conversation: DrawerConversation,
    onClick: (DrawerConversation) -> Unit,
    onLongPress: (DrawerConversation, Rect) -> Unit
) {
    val colors = MikaTheme.colors
    val hasActions = conversation.id != null
    val haptic = LocalHapticFeedback.current
    // This is Rect.Zero until the first layout pass sets it, then it is updated on every
    // reposition.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    val rowModifier = Modifier
        .padding(horizontal = 12.dp, vertical = 0.dp)
        .fillMaxWidth()
        .onGloballyPositioned {
            // Window coordinates let the caller anchor the menu anywhere in the window. For
            // example, a position of (0,120) and a size of 300x56 give Rect(0,120,300,176).
            val position = it.positionInWindow()
            bounds = Rect(position, it.size.toSize())
        }
        .then(if (conversation.current) Modifier.cardSurface(colors, NavShape) else Modifier)
        .clip(NavShape)
    // Rows with an id also open the action menu on long press, anchored at the row's bounds.
    val clickModifier = if (hasActions) {
        // Accessibility services announce this label for the long-press action.
        val selectActionLabel = stringResource(R.string.drawer_actions)
        Modifier.combinedClickable(
            onLongClickLabel = selectActionLabel,
            onLongClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onLongPress(conversation, bounds)
            },
            onClick = {
                if (conversation.enabled) onClick(conversation)
            }
        )
    } else {
        // Here enabled blocks the click outright, while the combined branch checks enabled inside
        // onClick, so long press still works on disabled rows.
        Modifier.clickable(enabled = conversation.enabled) { onClick(conversation) }
    }

    // The surface and clip come before the click modifier, so the ripple stays rounded. The inner
    // 12dp padding adds to the outer 12dp, insetting content 24dp horizontally.
    Column(
        modifier = rowModifier
            .then(clickModifier)
            .testTag("conversation-row")
            .alpha(if (conversation.enabled) 1f else 0.45f)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) { ConversationRowContent(conversation) }
}
