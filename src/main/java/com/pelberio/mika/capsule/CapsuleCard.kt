package com.pelberio.mika.capsule

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.min
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

private val CardWidth = 420.dp
internal val StepsMax = 150.dp
private val PreviewHeight = 170.dp

/** Wording of the card. */
object CardCopy {
    fun hiddenHint(): String = tr(R.string.capsule_hidden_hint)
}

/**
 * The card the capsule opens into: a run on the screen with its preview, a conversation, or a kept
 * page. [drawLive] shows the preview enlarged; the card is at most [availableHeight] tall (a chat
 * takes all of it) and reports its drag handle through [onHandle], in window px.
 */
@Composable
fun CapsuleCard(
    view: CardView,
    previewBitmap: Bitmap?,
    drawLive: Boolean,
    actions: CardActions,
    clock: @Composable (Long?) -> String?,
    ui: CardInputUi,
    thread: ChatThread?,
    availableHeight: Dp,
    onHandle: (Rect) -> Unit,
) {
    val c = MikaTheme.colors
    val width = min(LocalConfiguration.current.screenWidthDp.dp - 24.dp, CardWidth)
    val height = when {
        !availableHeight.isSpecified -> Modifier
        view is CardView.Chat -> Modifier.height(availableHeight)
        else -> Modifier.heightIn(max = availableHeight)
    }
    val input: @Composable () -> Unit = {
        CapsuleCards.input(view)?.let { InputRow(it, ui, actions, CapsuleCards.stopKey(view)) }
    }
    Column(
        Modifier.padding(CapsuleShadowRoom).width(width).then(height)
            .glass(c, MikaShapes.card, need = false)
            .testTag("capsule-card"),
    ) {
        Handle(onHandle)
        when (view) {
            is CardView.Chat -> CapsuleCardContent(
                view, thread, actions, { ThreadBubbleText(it, width, c) }, width,
                Modifier.weight(1f, fill = false), input,
            )
            is CardView.Detail -> {
                Header(view.run.line, clock(view.run.run.exchange?.startedAt?.takeIf { it > 0 }), actions)
                Column(Modifier.weight(1f, fill = false).padding(horizontal = 14.dp)) {
                    if (CapsuleCards.showsScreen(view.content)) Preview(previewBitmap, drawLive, actions)
                    val steps = (view.content as? CardContent.Working)?.steps
                    if (steps != null) Steps(steps, StepsMax, emptyList()) else Pinned(view.content, view.run.run.key, actions)
                    TextAction(stringResource(R.string.capsule_voice_open)) { actions.openMika(view.run.run.conversationId) }
                }
                input()
            }
            is CardView.Kept -> {
                Header(view.page.goal, null, actions)
                Column(Modifier.padding(horizontal = 14.dp)) {
                    Preview(previewBitmap, drawLive, actions)
                    Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        MikaButton(stringResource(R.string.kept_open_chat), { actions.openMika(view.page.conversationId) },
                            kind = ButtonKind.Tonal, size = ButtonSize.Small)
                        MikaButton(stringResource(R.string.kept_close), KeptCardCloseAction(actions),
                            kind = ButtonKind.Secondary, size = ButtonSize.Small)
                    }
                }
            }
        }
    }
}

/**
 * A conversation in the card: its title and controls, the thread, what its run asks for now, and
 * [footer] (the input) at the bottom.
 */
@Composable
fun CapsuleCardContent(
    chat: CardView.Chat,
    thread: ChatThread?,
    actions: CardActions,
    bubble: @Composable (String) -> Unit,
    maxWidth: Dp,
    modifier: Modifier,
    footer: @Composable () -> Unit,
) {
    Column(modifier.width(maxWidth)) {
        Header(thread?.title ?: chat.title ?: chat.run?.run?.goal ?: tr(R.string.chat_new), null, actions) {
            // An idle chat can switch between a new chat and the one it continues.
            if (chat.run == null && (chat.conversationId != null || chat.fresh)) {
                TextAction(if (chat.fresh) tr(R.string.card_continue_last) else tr(R.string.chat_new)) {
                    actions.freshChat(!chat.fresh)
                }
            }
            chat.target?.let { id -> IconAction(MikaIcons.external, tr(R.string.capsule_voice_open)) { actions.openMika(id) } }
            IconAction(MikaIcons.eyeOff, tr(R.string.capsule_hide)) { actions.hideCapsule() }
        }
        Box(Modifier.weight(1f, fill = false).padding(horizontal = 14.dp)) {
            val steps = (chat.content as? CardContent.Working)?.steps?.takeIf { it.isNotEmpty() }
            ThreadList(
                thread ?: ChatThread(emptyList()), chat.target, actions,
                steps?.let { s -> { Steps(s, StepsMax, emptyList()) } }, bubble,
            )
        }
        val run = chat.run
        val content = chat.content
        if (run != null && content != null && content !is CardContent.Working) {
            Box(Modifier.padding(horizontal = 14.dp)) { Pinned(content, run.run.key, actions) }
        }
        footer()
    }
}

/** The strip at the top of the card that drags it. */
@Composable
private fun Handle(onHandle: (Rect) -> Unit) {
    val c = MikaTheme.colors
    Box(
        Modifier.fillMaxWidth().height(18.dp).onGloballyPositioned {
            val b = it.boundsInWindow()
            onHandle(Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt()))
        },
        contentAlignment = Alignment.Center,
    ) { Box(Modifier.size(36.dp, 4.dp).clip(MikaShapes.pill).background(c.hair)) }
}

@Composable
private fun Header(title: String, elapsed: String?, actions: CardActions, extra: @Composable () -> Unit = {}) {
    val c = MikaTheme.colors
    Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 6.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MikaType.bodyStrong, color = c.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
        elapsed?.let { Text(it, Modifier.padding(horizontal = 6.dp), style = MikaType.hint, color = c.ink3) }
        extra()
        IconAction(MikaIcons.close, tr(R.string.action_cancel)) { actions.collapse() }
    }
}

/** The run's screen; a tap enlarges it or brings it back. */
@Composable
private fun Preview(bitmap: Bitmap?, zoomed: Boolean, actions: CardActions) {
    bitmap ?: return
    Image(
        bitmap.asImageBitmap(), stringResource(R.string.screens_zoom),
        Modifier.fillMaxWidth().then(if (zoomed) Modifier else Modifier.height(PreviewHeight))
            .padding(vertical = 6.dp).clip(MikaShapes.tile)
            .clickable { actions.zoom(!zoomed) }.testTag("capsule-preview"),
        contentScale = ContentScale.Fit,
    )
}

/** The card's input: hint until opened, then the field, with an attached screen, stop and send. */
@Composable
private fun InputRow(input: CardInput, ui: CardInputUi, actions: CardActions, stopKey: String?) {
    val c = MikaTheme.colors
    val focus = remember { FocusRequester() }
    LaunchedEffect(ui.open) { if (ui.open) focus.requestFocus() }
    Row(
        Modifier.fillMaxWidth().padding(10.dp).clip(MikaShapes.pill).background(c.fill).padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp)
            .testTag("capsule-input"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ui.screen?.let { s ->
            Image(s.thumb, stringResource(R.string.capsule_drop_screen),
                Modifier.size(32.dp).clip(MikaShapes.tile).clickable { actions.dropScreen() }, contentScale = ContentScale.Crop)
        }
        Box(Modifier.weight(1f)) {
            if (ui.open) {
                BasicTextField(ui.draft, actions::draft, Modifier.fillMaxWidth().focusRequester(focus),
                    textStyle = Body.copy(color = c.ink), cursorBrush = SolidColor(c.accent), maxLines = 4)
                if (ui.draft.isEmpty()) Text(input.hint, style = Body, color = c.ink3, maxLines = 1)
            } else {
                Text(input.hint, Modifier.fillMaxWidth().clickable { actions.openInput() }, style = Body, color = c.ink3, maxLines = 1)
            }
        }
        if (ui.screen == null) IconAction(MikaIcons.screens, tr(R.string.capsule_send_screen)) { actions.captureScreen() }
        stopKey?.let { key -> StopKey { actions.stop(key) } }
        if (ui.draft.isNotBlank() || ui.screen != null) IconAction(MikaIcons.up, tr(R.string.chat_send)) { actions.send() }
    }
}

@Composable
private fun IconAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(32.dp).clip(MikaShapes.pill).clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(16.dp), MikaTheme.colors.ink2) }
}
