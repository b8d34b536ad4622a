package com.pelberio.mika.capsule

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlin.jvm.internal.Ref

/** Text of one step in a step list. */
internal val Step = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)

/** Text of the thread. */
internal val Body = TextStyle(fontSize = 14.5.sp, lineHeight = 21.sp)

/** The user's bubble, its tail at the bottom end. */
internal val BubbleShape = RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp)

/** The steps of a run, newest first and current, in a list at most [max] tall; [tags] name each step's kind of place. */
@Composable
fun Steps(steps: List<String>, max: Dp, tags: List<String?>) {
    val state = rememberLazyListState()
    val following = remember { mutableStateOf(true) }
    LaunchedEffect(state) {
        snapshotFlow { state.isScrollInProgress to (state.firstVisibleItemIndex == 0 && state.firstVisibleItemScrollOffset == 0) }
            .collect(StepsFollowCollector(Ref.BooleanRef(), following))
    }
    // A new step shows at the top while the list follows it.
    LaunchedEffect(steps.size) {
        if (following.value && !state.isScrollInProgress && steps.isNotEmpty()) state.scrollToItem(0)
    }
    val c = MikaTheme.colors
    LazyColumn(Modifier.heightIn(max = max).testTag("capsule-steps"), state) {
        items(steps.size) { i -> StepListItemContent(steps, tags, c, i) }
    }
}

/**
 * The thread of a conversation, oldest first, scrolled to the newest while it follows; [header]
 * goes first (a run's steps), and a tap on a reply opens the conversation in Mika.
 */
@Composable
fun ThreadList(
    thread: ChatThread,
    conversationId: String?,
    actions: CardActions,
    header: (@Composable () -> Unit)?,
    bubble: (@Composable (String) -> Unit)? = null,
) {
    val c = MikaTheme.colors
    val userBubble: @Composable (String) -> Unit = bubble ?: { ThreadBubbleText(it, DefaultBubbleWidth, c) }
    val state = rememberLazyListState()
    val following = remember { mutableStateOf(true) }
    LaunchedEffect(state) {
        snapshotFlow { state.isScrollInProgress to !state.canScrollForward }
            .collect(ThreadListFollowCollector(Ref.BooleanRef(), following))
    }
    LaunchedEffect(state) {
        snapshotFlow { state.layoutInfo.totalItemsCount to thread.items.size }
            .collect(ThreadListScrollCollector(state, following))
    }
    LazyColumn(Modifier.testTag("capsule-thread"), state, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        header?.let { h -> item { h() } }
        if (thread.earlier) {
            item { TextAction(tr(R.string.capsule_earlier)) { actions.loadEarlier() } }
        }
        items(thread.items.size) { i ->
            val item = thread.items[i]
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (item.ask.isNotBlank()) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) { userBubble(item.ask) }
                }
                val reply = if (item.summarizing) "…" else item.reply
                if (reply.isNotBlank()) {
                    Text(
                        reply, style = Body, color = c.ink,
                        modifier = if (conversationId == null) Modifier else Modifier.clickable { actions.openMika(conversationId) },
                    )
                }
                if (item.places.isNotEmpty()) {
                    Text(item.places.joinToString(" · "), style = MikaType.hint, color = c.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** What a run needs now, with the controls that answer it. */
@Composable
fun Pinned(content: CardContent, runKey: String, actions: CardActions) {
    val c = MikaTheme.colors
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).testTag("capsule-pinned"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (content) {
            is CardContent.Working -> content.steps.lastOrNull()?.let { Text(it, style = Body, color = c.ink2, maxLines = 2) }
            is CardContent.Takeover -> {
                Text(content.line, style = MikaType.bodyStrong, color = c.ink)
                if (content.message.isNotBlank()) Text(content.message, style = Body, color = c.ink2)
                content.queueLine?.let { Text(it, style = MikaType.hint, color = c.ink3) }
                if (content.canTakeOver) {
                    MikaButton(stringResource(R.string.action_take_over), { actions.takeOver(runKey) }, size = ButtonSize.Small)
                }
            }
            is CardContent.Confirm -> {
                Text(content.title, style = MikaType.bodyStrong, color = c.ink)
                Text(content.body, style = Body, color = c.ink2)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    MikaButton(stringResource(R.string.confirm_approve), { actions.approve(runKey, content.key) }, size = ButtonSize.Small)
                    MikaButton(stringResource(R.string.confirm_decline), { actions.decline(runKey, content.key) },
                        kind = ButtonKind.Secondary, size = ButtonSize.Small)
                }
            }
            is CardContent.Question -> {
                Text(content.prompt, style = Body, color = c.ink)
                content.options.forEach { option ->
                    MikaButton(option, { actions.answer(runKey, option) }, kind = ButtonKind.Tonal, size = ButtonSize.Small)
                }
            }
            is CardContent.Held -> {
                Text(content.reason, style = Body, color = c.ink2)
                if (content.resumable) {
                    MikaButton(stringResource(R.string.capsule_resume), { actions.resume(runKey) }, size = ButtonSize.Small)
                }
            }
            is CardContent.Result -> Text(CapsuleCards.status(content.kind), style = MikaType.bodyStrong, color = c.ink2)
        }
    }
}

/** The round key that stops a run. */
@Composable
fun StopKey(onStop: () -> Unit) {
    val c = MikaTheme.colors
    val label = stringResource(R.string.chat_stop)
    Box(
        Modifier.size(32.dp).clip(MikaShapes.pill).background(c.fill)
            .clickable(role = Role.Button, onClick = onStop)
            .semantics { contentDescription = label }
            .testTag("capsule-stop"),
        contentAlignment = Alignment.Center,
    ) { Icon(MikaIcons.stop, null, Modifier.size(14.dp), c.ink) }
}

@Composable
internal fun TextAction(text: String, onClick: () -> Unit) {
    Text(
        text, Modifier.clip(MikaShapes.pill).clickable(role = Role.Button, onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp),
        style = MikaType.caption, color = MikaTheme.colors.accent,
    )
}

/** Bubble width for a thread given no bubble of its own. */
private val DefaultBubbleWidth = 320.dp
