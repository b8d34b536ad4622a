package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme

/** Your own message: an accent bubble with selectable text, whose selection uses the bubble's own colours.
 *  The lifted form draws the text inside a [LiftedMessage]; the plain form draws it directly. */
internal class UserBubbleContent(private val recallKey: String, private val maxWidth: Dp) :
    @Composable (String) -> Unit {
    @Composable
    override fun invoke(copy: String) {
        val tokens = MikaTheme.colors
        // Selection colours change only inside this provider: handles in accent, and the selection
        // background is onAccent at 35% alpha over the accent bubble.
        CompositionLocalProvider(
            LocalTextSelectionColors provides
                TextSelectionColors(
                    handleColor = tokens.accent,
                    backgroundColor = tokens.onAccent.copy(alpha = 0.35f),
                ),
        ) {
            // The width cap comes before the background, so the accent fill never grows past
            // maxWidth. The lifted form reuses the bubble shape and accent for its line.
            MessageArea(
                recallKey = recallKey,
                from = QuoteMessage.From.You,
                copy = copy,
                highlightKey = "selectable-user",
                contentModifier =
                    Modifier
                        .widthIn(max = maxWidth)
                        .background(color = tokens.accent, shape = MikaShapes.userBubble),
                liftedContent = { LiftedMessage(lineShape = MikaShapes.userBubble, lineColor = tokens.accent) { UserBubbleText(copy) } },
                plainContent = { UserBubbleText(copy) },
            )
        }
    }
}
