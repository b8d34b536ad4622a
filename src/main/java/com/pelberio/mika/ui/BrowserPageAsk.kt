/*
 * Draws the page-ask layer over a browser: a static edge glow, a pause banner, and, depending on
 * chat.mode, an expanded panel, a collapsed card or nothing. The input bar is drawn by PageAskBar
 * instead. Every composable here reads and writes one shared PageChat, through fields such as
 * draft, selection, fresh, open and focusAsk. Actions go out through chat.send, chat.handBack and
 * chat.actions. The panel maps the current card to a CardContent kind through
 * CapsuleCards.content, and that kind decides whether a pinned card or a hand-back button shows,
 * which hint the field uses and whether a stop key appears. AskField is shared by the bar and the
 * panel, and passing a null onStop keeps the send key always visible.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelberio.mika.R
import com.pelberio.mika.browser.PageAskMode
import com.pelberio.mika.browser.PageAskModel
import com.pelberio.mika.capsule.CapsuleCards
import com.pelberio.mika.capsule.CardContent
import com.pelberio.mika.capsule.Pinned
import com.pelberio.mika.capsule.StopKey
import com.pelberio.mika.capsule.Steps
import com.pelberio.mika.capsule.ThreadBubbleText
import com.pelberio.mika.capsule.ThreadList
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.task.TaskService.Companion.isActive
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.floatShadow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Page-ask 的渲染：叠在浏览器之上的辉光、暂停横幅，以及按 [PageAskMode]
 * 显示的展开面板 [PagePanel] 或折叠卡 [PageCard]。
 */
private const val PANEL_SHARE = 0.58f
/**
 * Only the top corners are rounded because the panel is aligned to the bottom edge and sits flush
 * against it.
 */
private val PanelShape = RoundedCornerShape(
    topStart = 22.dp, topEnd = 22.dp,
    bottomStart = 0.dp, bottomEnd = 0.dp,
)
/**
 * The same shape feeds the collapsed card's shadow, clip and border, so all three outlines line
 * up.
 */
private val CardShape = RoundedCornerShape(16.dp)
private val StepsMax = 132.dp

/**
 * This is an extension on BoxScope so that each child can call align against the browser's Box.
 * The glow and banner depend only on run state, not on mode, so they also appear in Bar mode.
 */
@Composable
fun BoxScope.PageAskOverlay(
    chat: PageChat,
    site: String,
    pageTitle: String,
) {
    // The state is read once, and PageAskModel decides from it both whether to glow and whether
    // the run is paused for the user.
    val state = chat.state
    if (PageAskModel.glow(state)) PageGlow()
    if (PageAskModel.pausedForUser(state)) {
        // Resume fires only when the card, its run and the run key are all present; otherwise
        // tapping the banner does nothing.
        PausedBanner(
            onResume = { chat.card?.run?.key?.let { chat.actions.resume(it) } },
            // 顶部居中。
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(10.dp),
        )
    }
    when (chat.mode) {
        // The panel height is PANEL_SHARE of the parent, so a parent 800dp tall gives a panel
        // about 464dp tall. imePadding comes after the height and adds the keyboard inset at the
        // bottom, so the panel rises above the keyboard.
        PageAskMode.Panel -> PagePanel(
            chat = chat,
            site = site,
            pageTitle = pageTitle,
            // 贴底，占 PANEL_SHARE 的高度，随键盘上移。
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxHeight(PANEL_SHARE)
                .imePadding(),
        )
        // The collapsed card floats 10dp in from the bottom and the sides instead of touching the
        // edge like the panel.
        PageAskMode.Card -> PageCard(
            chat = chat,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(10.dp),
        )
        // Bar 形态在覆盖层里不画任何东西。
        PageAskMode.Bar -> Unit
    }
}

/**
 * 沿屏幕边缘画几道辉光描边。
 */
private val GlowColor = Color(0xFF7B5CFF)
/**
 * This is the number of rings drawn by PageGlow; each extra ring sits further in and is fainter.
 */
private const val GLOW_LAYERS = 4

/**
 * The glow is drawn in drawBehind over a full-size Box with no content, so it decorates the whole
 * area without changing the layout.
 */
@Composable
fun PageGlow(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("page-glow")
            .drawBehind {
                // 由外向里逐层变淡的几道圈，静态不动。
                val strand = 2.dp.toPx()
                // Each ring is spaced two strand widths from the last, starting half a strand in
                // so the outer stroke, which is centred on its path, stays fully on screen. With a
                // 2dp strand the insets are 1, 5, 9 and 13dp, and the alphas are 0.7, 0.35, about
                // 0.23 and 0.175, leaving a one-strand gap between rings.
                repeat(GLOW_LAYERS) { i ->
                    val inset = strand / 2 + i * strand * 2
                    val alpha = 0.7f / (i + 1)
                    // The size shrinks by twice the inset, so each ring stays centred with equal
                    // margins on all four sides.
                    drawRoundRect(
                        color = GlowColor.copy(alpha = alpha),
                        topLeft = Offset(inset, inset),
                        size = Size(
                            size.width - inset * 2,
                            size.height - inset * 2,
                        ),
                        cornerRadius = CornerRadius(6.dp.toPx()),
                        style = Stroke(width = strand),
                    )
                }
            },
    )
}

// ─────────────────────────────────────────────────────────────────────────
//  底栏（`Bar`）
//
//  提问输入框，上面可带页面选区小条。
// ─────────────────────────────────────────────────────────────────────────

private const val TITLE_MAX = 16

/**
 * The bar stacks an optional new-or-continue toggle, an optional selection chip and the ask field,
 * in that order, on the theme background.
 */
@Composable
fun PageAskBar(chat: PageChat, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(c.bg)
            .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 6.dp)
            .testTag("page-ask-bar"),
    ) {
        // 本页已有对话且还没开问：可在新对话和续上一次之间切换。
        if (chat.conversationId != null && !chat.started) {
            // The toggle row is built only when this page already has a conversation and nothing
            // has been asked yet in this session.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The left label names the current choice. When continuing, the conversation title
                // (an empty string when null) is reduced to plain words and cut to TITLE_MAX
                // characters before formatting. weight with fill = false lets the label shrink and
                // ellipsize so the toggle stays visible.
                Text(
                    text = if (chat.fresh) CardCopyText.NEW_CHAT
                    else PageAskCopy.continuing(
                        ChatCopy.plainTitle(AttachedPage.words(chat.title.orEmpty()))
                            .take(TITLE_MAX)
                    ),
                    color = c.ink3,
                    style = MikaType.hint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Text(
                    text = " · ",
                    color = c.ink3,
                    style = MikaType.hint,
                )
                // The tappable label always names the other option, so the two texts never match;
                // a tap flips chat.fresh and both labels swap.
                Text(
                    text = if (chat.fresh) CardCopyText.CONTINUE_LAST
                    else CardCopyText.NEW_CHAT,
                    color = c.accent,
                    style = MikaType.hint,
                    modifier = Modifier
                        .clip(MikaShapes.pill)
                        .clickable(role = Role.Button) { chat.fresh = !chat.fresh }
                        .padding(horizontal = 4.dp, vertical = 2.dp)
                        .testTag("page-ask-fresh"),
                )
            }
        }
        // The chip shows only while a selection exists. Clearing it sets selection to null, which
        // can disable sending if the draft is also blank.
        chat.selection?.let { text ->
            SelectionChip(text = text, onClear = { chat.selection = null })
        }
        // With no onStop the bar never shows a stop key, and the send key is always shown, dimmed
        // while there is nothing to send.
        AskField(chat = chat, hint = PageAskCopy.HINT, onStop = null)
    }
}

/**
 * 页面选区的小条：显示选中的字，可点叉去掉。
 */
@Composable
private fun SelectionChip(text: String, onClear: () -> Unit) {
    // The chip uses a faint ink tint rather than a theme fill, so it reads as attached context
    // rather than a control.
    val c = MikaTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(bottom = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.ink.copy(alpha = 0.05f))
            .padding(start = 10.dp, top = 6.dp, end = 4.dp, bottom = 6.dp)
            .testTag("page-ask-selection"),
    ) {
        // The text column takes all remaining width, so the close button keeps its full 28dp.
        Column(Modifier.weight(1f)) {
            Text(
                text = PageAskCopy.SELECTION,
                color = c.ink3,
                style = MikaType.hint,
            )
            // Long selections are clamped to two lines with an ellipsis; the full text stays in
            // chat.selection.
            Text(
                text = text,
                color = c.ink2,
                style = MikaType.caption,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The icon has no description, so the button's accessible label is set on this Box
        // instead.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(28.dp)
                .clip(MikaShapes.pill)
                .clickable(
                    role = Role.Button,
                    onClick = onClear,
                )
                .semantics { contentDescription = PageAskCopy.DROP_SELECTION },
        ) {
            // A 15dp glyph sits inside the 28dp touch target.
            Icon(MikaIcons.close, null, Modifier.size(15.dp), c.ink3)
        }
    }
}

/**
 * 提问输入框。传入 [onStop] 时显示停止键。
 */
@Composable
private fun AskField(
    chat: PageChat,
    hint: String,
    onStop: (() -> Unit)?,
) {
    // The shape is created once here and used for both the clip and the background, so the fill
    // follows the rounded corners.
    val c = MikaTheme.colors
    val shape = RoundedCornerShape(16.dp)
    // focusAsk 变化且大于 0 时请求焦点。
    val focus = remember { FocusRequester() }
    // The effect is keyed on the focusAsk counter, so each new value above zero asks for focus
    // again, while zero never does. runCatching absorbs the exception requestFocus throws if the
    // requester is not yet attached to the field.
    LaunchedEffect(chat.focusAsk) {
        if (chat.focusAsk > 0) {
            runCatching { focus.requestFocus() }
        }
    }
    // 有草稿或带了选区就能发送。
    val canSend = chat.draft.isNotBlank() || chat.selection != null
    // Padding is uneven, 12dp at the start and 5dp at the end, so the round send and stop keys sit
    // close to the right edge.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(c.fill)
            .padding(start = 12.dp, end = 5.dp),
    ) {
        // The spark icon uses the same colour as the page glow, tying the field to the overlay.
        Icon(
            MikaIcons.spark, null, Modifier.size(17.dp),
            GlowColor,
        )
        // The hint and the text field share one TopStart Box, so the placeholder sits exactly
        // where typed text begins.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 11.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // 草稿为空时显示单行占位提示。
            if (chat.draft.isEmpty()) {
                // The hint is always cut to one line, even though the field itself can grow to
                // four.
                Text(
                    hint,
                    color = c.ink3,
                    style = MikaType.body.copy(fontSize = 14.5.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Each edit goes straight into chat.draft. The IME Send action checks the same canSend
            // rule as the send key, so the keyboard cannot send an empty ask.
            BasicTextField(
                value = chat.draft,
                onValueChange = { chat.draft = it },
                textStyle = MikaType.body.copy(
                    color = c.ink,
                    fontSize = 14.5.sp,
                ),
                // 最多 4 行。
                maxLines = 4,
                cursorBrush = SolidColor(c.accent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = {
                    if (canSend) chat.send()
                }),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .testTag("page-ask-field")
                    .semantics { contentDescription = hint },
            )
        }
        // When a stop callback is given, the stop key is placed before the send key.
        onStop?.let { StopKey(it) }
        // 有停止键时，只有能发送才显示发送键。
        if (onStop == null || canSend) {
            // Without a stop key, the send key is always shown but dimmed and disabled while
            // canSend is false. With a stop key, it appears only once there is something to send.
            // For example, a running task with an empty draft shows only stop; typing one
            // character adds send beside it.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .testTag("page-ask-send")
                    .size(32.dp)
                    .clip(MikaShapes.pill)
                    .background(if (canSend) c.ink else c.ink3.copy(alpha = 0.3f))
                    .clickable(
                        enabled = canSend,
                        role = Role.Button,
                        onClick = chat::send,
                    )
                    .semantics { contentDescription = tr(R.string.chat_send) },
            ) {
                // The arrow is drawn in the background colour so it reads against the ink fill of
                // an enabled key.
                Icon(MikaIcons.up, null, Modifier.size(16.dp), c.bg)
            }
        }
    }
}

/**
 * 展开的面板：标题栏、聊天线程、置顶卡片或交还按钮，以及提问框。
 */
@Composable
fun PagePanel(
    chat: PageChat,
    site: String,
    pageTitle: String,
    modifier: Modifier = Modifier,
) {
    // The panel is a Column: grab handle, header, divider, a weighted thread area, then an
    // optional hand-back block or pinned card, then the ask field or a spacer.
    val c = MikaTheme.colors
    // The card can be null, and then kind is null too, so the logic below falls through to the
    // plain continue hint with no pinned card.
    val view = chat.card
    val kind = view?.let { CapsuleCards.content(it) }
    // generating is about the run's state, while running is about the kind of card content; the
    // two can differ. `== true` turns any missing link in the chain into false.
    val generating = view?.run?.state?.let { it.isActive() } == true
    val running = kind is CardContent.Working
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(PanelShape)
            .background(c.bg)
            .border(0.5.dp, c.hair, PanelShape)
            .padding(horizontal = 14.dp)
            .testTag("page-panel"),
    ) {
        // 顶上的小横线：点一下收起面板。
        val collapse = tr(R.string.collapse)
        // Tapping the handle sets chat.open to false directly, while the close button in the
        // header goes through chat.actions.collapse instead.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    role = Role.Button,
                    onClickLabel = collapse,
                ) {
                    chat.open = false
                }
                .padding(vertical = 8.dp),
        ) {
            // This is the visible 36×4dp pill; the whole-width Box around it is the tap target.
            Box(
                Modifier
                    .width(36.dp)
                    .height(4.dp)
                    .clip(MikaShapes.pill)
                    .background(c.hair),
            )
        }
        // 头部：站点 + 来源页 + 收起。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The site and source column takes the leftover width, so the open-chat link and close
            // button keep their size.
            Column(Modifier.weight(1f)) {
                Text(
                    text = site,
                    color = c.ink,
                    style = MikaType.label.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank parts are dropped before joining, so an empty pageTitle gives FROM_PAGE
                // alone without a trailing " · ".
                val src = listOf(PageAskCopy.FROM_PAGE, pageTitle)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                Text(
                    text = src,
                    color = c.ink3,
                    style = MikaType.hint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // 在 Mika 里打开这条对话。
            chat.conversationId?.let { id ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    modifier = Modifier
                        .clip(MikaShapes.pill)
                        .clickable(role = Role.Button) { chat.actions.openMika(id) }
                        .padding(horizontal = 6.dp, vertical = 6.dp)
                        .testTag("page-panel-open-chat"),
                ) {
                    // The open-chat link appears only once the chat has a conversationId and
                    // passes that id to actions.openMika.
                    Text(
                        PageAskCopy.OPEN_CHAT,
                        color = c.accent,
                        style = MikaType.hint.copy(fontSize = 12.5.sp),
                    )
                    Icon(
                        MikaIcons.external, null,
                        Modifier.size(13.dp), c.accent,
                    )
                }
            }
            // The close button calls chat.actions.collapse and carries the collapse label for
            // accessibility, since its icon has none.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(30.dp)
                    .clip(MikaShapes.pill)
                    .clickable(
                        role = Role.Button,
                        onClick = chat.actions::collapse,
                    )
                    .semantics { contentDescription = tr(R.string.collapse) }
                    .testTag("page-panel-collapse"),
            ) {
                Icon(MikaIcons.close, null, Modifier.size(17.dp), c.ink3)
            }
        }

        // A hairline divider separates the header from the thread.
        Box(
            Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(c.hair),
        )

        // 工作中且有步骤时，线程顶部显示步骤。
        val steps = (kind as? CardContent.Working)?.steps
            ?.takeIf { it.isNotEmpty() }
        // The steps header exists only for Working content with at least one step. It is passed to
        // ThreadList as a slot, so the steps scroll with the thread rather than sitting above it.
        val stepsContent: (@Composable () -> Unit)? = steps?.let {
            { Box(Modifier.padding(bottom = 6.dp)) { Steps(it, StepsMax, chat.stepTags) } }
        }
        // 聊天线程。
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The Box keeps its weight even when there is no thread, so the bottom controls stay
            // pinned to the bottom of the panel.
            chat.thread?.let { thread ->
                key(chat.conversationId) {
                    // This is wrapped in key(conversationId), so switching conversation discards
                    // the list's remembered state instead of reusing it. The trailing lambda
                    // renders each raw user message.
                    ThreadList(
                        thread,
                        chat.conversationId,
                        chat.actions,
                        stepsContent,
                    ) { raw ->
                        // A message sent with the page shows the page, then the words written with it.
                        val sent = AttachedPage.parse(raw)
                        // User messages are right-aligned, with the attached page above the text.
                        Column(horizontalAlignment = Alignment.End) {
                            // The page chip is capped at 280dp, narrower than the 320dp text
                            // bubble.
                            sent.page?.let { SentPage(it, 280.dp) }
                            // A message sent with only a page and no words shows the page chip
                            // alone, with no empty bubble.
                            if (sent.words.isNotBlank()) ThreadBubbleText(sent.words, 320.dp, c)
                        }
                    }
                }
            }
        }

        // 已交给用户时显示交还按钮；否则任务在跑时置顶当前卡片。
        val held = view?.run?.takeoverStage == Takeover.Stage.HandedOver
        // A handed-over run takes priority: the hand-back button replaces the pinned card even
        // while the run is still generating.
        if (held) {
            Column(
                modifier = Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    PageAskCopy.HANDLING,
                    color = c.ink2,
                    style = MikaType.caption,
                )
                // The button spans the full width and calls chat.handBack.
                MikaButton(
                    text = tr(R.string.action_hand_back),
                    onClick = chat::handBack,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("page-panel-hand-back"),
                    kind = ButtonKind.Primary,
                    size = ButtonSize.Medium,
                )
            }
        } else if (view != null && kind != null && generating) {
            // The current card is pinned only while its run is active; after that, only the thread
            // shows.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier.padding(top = 4.dp),
            ) {
                Pinned(
                    kind,
                    view.run.key,
                    chat.actions,
                )
            }
        }

        // 按卡片内容选提示语；接管和确认时不显示提问框。
        val hint = when {
            // The branch order matters. Takeover and Confirm hide the field entirely, Question
            // asks for an answer, Working or Held content asks for steering, and everything else,
            // including no card at all, offers to continue.
            kind is CardContent.Takeover ||
                kind is CardContent.Confirm -> null
            // The Question hint is checked before running, although here a Question kind can never
            // also be Working.
            kind is CardContent.Question -> CapsuleCards.HINT_ANSWER
            // Held shares the steer hint with Working.
            running || kind is CardContent.Held -> CapsuleCards.HINT_STEER
            else -> CapsuleCards.HINT_CONTINUE
        }
        // 任务在跑，且处于工作、提问或暂候时可停止。
        val stoppable = generating && (
            running ||
                kind is CardContent.Question ||
                kind is CardContent.Held
            )
        // When the field is hidden, a 10dp spacer keeps the same bottom gap.
        if (hint != null) {
            Column(Modifier.padding(top = 8.dp, bottom = 10.dp)) {
                chat.selection?.let { text ->
                    SelectionChip(text = text, onClear = { chat.selection = null })
                }
                // The selection chip sits right above the field, so it stays in view while typing.
                AskField(
                    chat = chat,
                    hint = hint,
                    onStop = if (stoppable) {
                        { view?.run?.key?.let { chat.actions.stop(it) } }
                    } else {
                        // The stop lambda reads the run key at tap time and does nothing if the
                        // card or run is gone by then.
                        null
                    },
                )
            }
        } else {
            Box(Modifier.height(10.dp))
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────
//  折叠卡
//
//  一行状态 + 箭头，点开展成面板。
// ─────────────────────────────────────────────────────────────────────────

@Composable
fun PageCard(chat: PageChat, modifier: Modifier = Modifier) {
    // The collapsed card is one row: a status dot, a status text column, an optional resume
    // button, and an expand arrow.
    val c = MikaTheme.colors
    // The early return draws nothing when there is no card, even though the mode says Card.
    val view = chat.card ?: return
    // Unlike the panel, this reads pause state from the card's own run rather than from
    // chat.state.
    val paused = PageAskModel.pausedForUser(view.run.state)
    // Either a pause or card content that needs the user turns the dot to the warning colour;
    // otherwise it uses the glow colour.
    val attention = paused || view.kind.needsYou
    val shape = CardShape
    // The whole card is one click target that sets chat.open to true.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        modifier = modifier
            .fillMaxWidth()
            .floatShadow(c, shape)
            .clip(shape)
            .background(c.bg)
            .border(0.5.dp, c.hair, shape)
            .clickable(
                role = Role.Button,
                onClickLabel = PageAskCopy.EXPAND,
            ) {
                chat.open = true
            }
            .padding(start = 12.dp, top = 10.dp, end = 8.dp, bottom = 10.dp)
            .testTag("page-card"),
    ) {
        // The 8dp dot is the only colour cue on the card.
        Box(
            Modifier
                .size(8.dp)
                .clip(MikaShapes.pill)
                .background(if (attention) c.warnSolid else GlowColor),
        )
        Column(Modifier.weight(1f)) {
            // A pause overrides the status line. Otherwise view.line is shown, and when it is
            // blank the text falls back to CapsuleCards.status for the card's kind.
            Text(
                text = if (paused) PageAskCopy.PAUSED_CARD
                else view.line.ifBlank { CapsuleCards.status(view.kind) },
                color = c.ink,
                style = MikaType.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The pause explanation gets up to two lines under the title.
            if (paused) {
                Text(
                    text = PageAskCopy.PAUSED_HINT,
                    color = c.ink3,
                    style = MikaType.hint,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // While paused, the card offers resume inline, so the user can continue without opening
        // the panel.
        if (paused) {
            // 暂停时卡片上直接给出继续按钮。
            MikaButton(
                text = tr(R.string.chat_continue),
                onClick = { chat.actions.resume(view.run.key) },
                kind = ButtonKind.Primary,
                size = ButtonSize.Small,
                modifier = Modifier.testTag("page-card-resume"),
            )
        }
        // The arrow carries the EXPAND description, matching the row's click label.
        Icon(MikaIcons.up, PageAskCopy.EXPAND, Modifier.size(18.dp), c.ink3)
    }
}

/**
 * 暂停横幅：说明已暂停，并带继续按钮。
 */
@Composable
fun PausedBanner(onResume: () -> Unit, modifier: Modifier = Modifier) {
    // The banner uses fixed dark and white colours instead of theme colours, so it looks the same
    // in either theme over any page.
    val c = MikaTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF1D1F24))
            .padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 6.dp)
            .testTag("page-paused-banner"),
    ) {
        // A white hand icon leads the banner text.
        Icon(MikaIcons.hand, null, Modifier.size(16.dp), Color.White)
        // The message takes the leftover width and ellipsizes, so the resume control is never
        // pushed off screen.
        Text(
            text = PageAskCopy.PAUSED,
            color = Color.White,
            style = MikaType.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // This Text acts as the resume button: white fill, dark label and its own click handler.
        Text(
            text = tr(R.string.chat_continue),
            color = Color(0xFF111111),
            style = MikaType.label.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White)
                .clickable(role = Role.Button, onClick = onResume)
                .padding(horizontal = 12.dp, vertical = 5.dp)
                .testTag("page-paused-resume"),
        )
    }
}

/**
 * 已发送消息附带的网页：域名（取不到时用完整地址）和选中的字。
 */
@Composable
fun SentPage(page: AttachedPage.Page, maxWidth: Dp) {
    // host can be null, and the label then falls back to the full URL.
    val c = MikaTheme.colors
    val host = WebUrlPolicy.host(page.url)
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        modifier = Modifier
            .padding(bottom = 4.dp)
            .widthIn(max = maxWidth)
            .background(
                c.ink.copy(alpha = 0.05f),
                RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag("sent-page"),
    ) {
        // The web label is capped at one line, since a full URL can be long.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // A small globe marks the chip as a web page.
            Icon(MikaIcons.globe, null, Modifier.size(13.dp), c.ink3)
            // The label combines the WEB text with the host, or with the whole URL when no host
            // was found.
            Text(
                text = PageAskCopy.WEB + " · " + (host ?: page.url),
                color = c.ink2,
                style = MikaType.hint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The selected text is optional and clamped to three lines, one more than the live
        // selection chip allows.
        page.selection?.let { text ->
            Text(
                text = text,
                color = c.ink2,
                style = MikaType.caption,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
