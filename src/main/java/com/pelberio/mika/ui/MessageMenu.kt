package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelberio.mika.R
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.components.glassBlurSupported
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** A long-pressed message: its [key], whose it is, its text, where it sits and its lifted copy. */
class MessageTarget(
    val key: String,
    val from: QuoteMessage.From,
    val text: String,
    val bounds: Rect,
    val lifted: @Composable () -> Unit,
)

/** Opens the message menu on a target; [selecting] is the key of the message whose text is being selected. */
class MessageMenuHost(private val menu: MutableState<MessageTarget?>, private val selection: State<String?>) {
    val selecting: String? get() = selection.value

    fun open(target: MessageTarget) {
        menu.value = target
    }
}

/** The message-menu host; null where none is provided. */
val LocalMessageMenu = compositionLocalOf<MessageMenuHost?> { null }

private val QuoteShape = RoundedCornerShape(12.dp)

/**
 * Wraps one message. With a host, a long-press opens the message menu for it;
 * without a host, while this message is being selected, or for blank text it
 * is a plain selection container.
 *
 * @param key    identifies the message the gesture belongs to.
 * @param from   whose bubble this is.
 * @param text   the message text — what the menu copies and quotes.
 * @param lifted the content handed to the menu as the lifted copy.
 */
@Composable
fun MessageArea(
    key: String,
    from: QuoteMessage.From,
    text: String,
    selectTag: String,
    modifier: Modifier = Modifier,
    lifted: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val host = LocalMessageMenu.current
    // While this message is being selected, the long-press gesture is dropped so text selection
    // gets the touches. Blank text gets no menu.
    if (host == null || host.selecting == key || text.isBlank()) {
        SelectionContainer(modifier = modifier.testTag(selectTag)) { content() }
        return
    }
    val feedback = LocalHapticFeedback.current
    val actions = stringResource(R.string.chat_message_actions)
    // Window bounds of the message, captured on each placement so the menu
    // opens where the message is now.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    // The lambda reads bounds only when it runs, so it gets the latest placement without being
    // rebuilt each time. Bounds are left out of the keys for that reason.
    val open = remember(host, key, from, text, lifted) {
        { host.open(MessageTarget(key, from, text, bounds, lifted)) }
    }
    // pointerInput(Unit) keeps its first block, so the latest action is read
    // through an updated state.
    val onLongPress by rememberUpdatedState(open)
    val gesture = Modifier.pointerInput(Unit) {
        detectTapGestures(
            onLongPress = {
                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                onLongPress()
            },
        )
    }
    // The long-press is also exposed as an accessibility action.
    val semantics = Modifier.semantics {
        // Returning true reports the action as handled.
        onLongClick(label = actions) { onLongPress(); true }
    }
    Box(
        modifier = Modifier
            .onGloballyPositioned { coordinates ->
                bounds = Rect(coordinates.positionInWindow(), coordinates.size.toSize())
            }
            .then(modifier)
            .then(gesture)
            .then(semantics)
            .testTag("message-$key"),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * The long-press menu for one message.
 */
@Composable
fun MessageMenu(
    target: MessageTarget,
    progress: () -> Float,
    onCopy: () -> Unit,
    onQuote: () -> Unit,
    onSelect: () -> Unit,
    onDismiss: () -> Unit,
    /** Optional actions; each entry is listed only when its action is non-null. */
    onEdit: (() -> Unit)? = null,
    onWithdraw: (() -> Unit)? = null,
    onBranch: (() -> Unit)? = null,
    onBranchRetry: (() -> Unit)? = null,
) {
    val rect = target.bounds
    val title = stringResource(R.string.chat_message_actions)
    // Copy, quote and select are always listed, in that order. The optional entries follow in a
    // fixed order: branch, branch retry, edit, withdraw.
    val entries = buildList {
        add(MenuEntry(stringResource(R.string.chat_copy), MikaIcons.copy, "message-menu-copy",
            onClick = onCopy))
        add(MenuEntry(stringResource(R.string.chat_quote), MikaIcons.quote, "message-menu-quote",
            onClick = onQuote))
        add(MenuEntry(stringResource(R.string.chat_select_text), MikaIcons.selectText,
            "message-menu-select", onClick = onSelect))
        if (onBranch != null) {
            add(MenuEntry(stringResource(R.string.chat_branch), MikaIcons.route,
                "message-menu-branch", onClick = onBranch))
        }
        if (onBranchRetry != null) {
            add(MenuEntry(stringResource(R.string.chat_branch_retry), MikaIcons.route,
                "message-menu-branch-retry", onClick = onBranchRetry))
        }
        if (onEdit != null) {
            add(MenuEntry(stringResource(R.string.chat_edit_message), MikaIcons.edit,
                "message-menu-edit", onClick = onEdit))
        }
        if (onWithdraw != null) {
            add(MenuEntry(stringResource(R.string.chat_withdraw_message), MikaIcons.close,
                "message-menu-withdraw", onClick = onWithdraw))
        }
    }
    // The user's own messages anchor the menu from the end edge. All others anchor from the start.
    LongPressMenu(
        bounds = rect,
        progress = progress,
        pane = title,
        tag = "message-menu",
        entries = entries,
        onDismiss = onDismiss,
        alignEnd = target.from == QuoteMessage.From.You,
        lifted = target.lifted,
    )
}

/**
 * While a menu is open, blurs this content in step with [progress] where glass
 * blur is supported, and hides it from accessibility.
 */
fun Modifier.behindMenu(open: Boolean, progress: () -> Float): Modifier = if (!open) {
    this
} else {
    // Content is hidden from accessibility in both branches, even where no blur is drawn.
    then(if (glassBlurSupported) {
        Modifier.graphicsLayer {
            // Reading progress() inside the layer block only redraws the layer when progress
            // changes, with no recomposition. For example, a 40 px blur at progress 0.25 gives a
            // 10 px radius.
            val radius = MenuBlur.toPx() * progress()
            // Radii under half a pixel set no effect. This keeps an invisible blur layer off at
            // the start and end of the animation.
            renderEffect =
                if (radius >= 0.5f) BlurEffect(radius, radius, TileMode.Clamp) else null
        }
    } else {
        Modifier
    }).clearAndSetSemantics {}
}

/** Copies [text] to the clipboard and confirms with a short toast. */
fun copyMessage(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("Mika", text))
    Toast.makeText(context, context.getString(R.string.chat_copied), Toast.LENGTH_SHORT).show()
}

/**
 * Only Mika gets the Mika wording. Every other sender uses the "you" string.
 */
@Composable
private fun quoteDescription(quote: QuoteMessage.Quote): String = stringResource(
    if (quote.from == QuoteMessage.From.Mika) R.string.chat_quoting_mika
    else R.string.chat_quoting_you,
    quote.text,
)

/** A chip showing a pending quote, with a button to remove it. */
@Composable
fun QuoteChip(
    quote: QuoteMessage.Quote,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MikaTheme.colors
    val remove = stringResource(R.string.chat_quote_remove)
    val description = quoteDescription(quote)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("quote-chip")
            .cardSurface(colors, QuoteShape)
            .padding(start = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .width(3.dp)
                .height(30.dp)
                .background(colors.accent, CircleShape),
        )
        // The description gives the full quote and its author, while the visible text is cut to
        // two lines.
        Text(
            text = quote.text,
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
                .semantics { contentDescription = description },
            color = colors.ink2,
            style = MikaType.caption,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // A 40 dp touch target around the 14 dp icon.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .clickable(onClickLabel = remove, role = Role.Button, onClick = onRemove)
                .semantics { contentDescription = remove }
                .testTag("quote-remove"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                MikaIcons.close,
                contentDescription = null, // The button carries it.
                modifier = Modifier.size(14.dp),
                tint = colors.ink3,
            )
        }
    }
}

/** A sent message's quote, drawn as a muted blockquote. */
@Composable
fun SentQuote(quote: QuoteMessage.Quote, maxWidth: Dp) {
    val colors = MikaTheme.colors
    val description = quoteDescription(quote)
    Row(
        modifier = Modifier
            .padding(bottom = 4.dp)
            .widthIn(max = maxWidth)
            .background(colors.ink.copy(alpha = 0.05f), QuoteShape)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .semantics(mergeDescendants = true) { contentDescription = description }
            .testTag("sent-quote"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .width(2.dp)
                .height(16.dp)
                .background(colors.ink3, CircleShape),
        )
        Text(
            text = quote.text,
            modifier = Modifier.padding(start = 8.dp),
            color = colors.ink2,
            style = MikaType.caption,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
