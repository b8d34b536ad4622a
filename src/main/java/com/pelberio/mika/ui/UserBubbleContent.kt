package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaType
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
internal class UserBubbleContent(private val recallKey: String, private val maxWidth: Dp) {
    @Composable
    operator fun invoke(copy: String) {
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
                key = recallKey,
                from = QuoteMessage.From.You,
                text = copy,
                selectTag = "selectable-user",
                modifier =
                    Modifier
                        .widthIn(max = maxWidth)
                        .background(color = tokens.accent, shape = MikaShapes.userBubble),
                lifted = { LiftedMessage(lineShape = MikaShapes.userBubble, lineColor = tokens.accent) { UserBubbleText(copy) } },
                content = { UserBubbleText(copy) },
            )
        }
    }
}

/** The text of your own bubble, in the accent bubble's ink. */
@Composable
internal fun UserBubbleText(text: String) =
    Text(text, Modifier.padding(horizontal = 14.dp, vertical = 9.dp).testTag("user-bubble"), MikaTheme.colors.onAccent, style = MikaType.body)

/** A message as the open menu lifts it: [content] on its own bubble, drawn in [lineShape] and [lineColor]. */
@Composable
internal fun LiftedMessage(lineShape: Shape, lineColor: Color, content: @Composable () -> Unit) =
    Box(Modifier.clip(lineShape).background(lineColor)) { content() }
