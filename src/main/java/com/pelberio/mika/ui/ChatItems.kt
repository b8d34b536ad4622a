package com.pelberio.mika.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import com.pelberio.mika.ui.viewer.FileViewer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.pelberio.mika.ui.components.GlassBackdrop
import com.pelberio.mika.voice.VoiceSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaCard
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.launch

/** Scrolls the chat to [index], at once when motion is reduced. */
suspend fun chatScrollToEnd(list: LazyListState, index: Int, reduceMotion: Boolean) {
    if (reduceMotion) list.scrollToItem(index) else list.animateScrollToItem(index)
}

/** The prompt shown on an empty chat. */
@Composable
fun EmptyChatItem(input: MutableState<String>, ui: State<ChatUi>) {
    // Hidden as soon as something is typed or attached, so the prompt never sits under a draft.
    if (input.value.isNotEmpty() || ui.value.attachments.isNotEmpty()) return
    Text(
        stringResource(R.string.chat_empty_prompt),
        Modifier.fillMaxWidth().padding(top = 96.dp).testTag("chat-empty"),
        MikaTheme.colors.ink3,
        style = MikaType.title,
    )
}

/** A card asking for something the chat needs, with its [actions]. */
@Composable
fun NeedCard(title: String, text: String, actions: @Composable () -> Unit) {
    MikaCard(Modifier.padding(vertical = 6.dp)) {
        Text(title, color = MikaTheme.colors.ink, style = MikaType.bodyStrong)
        Text(text, Modifier.padding(top = 4.dp, bottom = 10.dp), MikaTheme.colors.ink2, style = MikaType.caption)
        actions()
    }
}

@Composable
fun BlockedCardContent(vm: ChatViewModel, openSettings: () -> Unit) {
    MikaButton(stringResource(R.string.open_settings), openSettings, Modifier.testTag("chat-blocked-settings"),
        kind = ButtonKind.Tonal, size = ButtonSize.Small)
}

/**
 * One exchange: the user's bubble (key `u<i>`) and Mika's side (key `r<i>`) — its steps and
 * status while it runs, the answer or why it stopped once it ended, and the buttons of a run
 * that waits for the user.
 */
@OptIn(ExperimentalLayoutApi::class)
fun LazyListScope.exchange(
    index: Int,
    entry: Exchange,
    conversationId: String?,
    takeoverStage: Takeover.Stage,
    vm: ChatViewModel,
    reduceMotion: Boolean,
    operating: Boolean,
    openRun: (String) -> Unit,
    loadSource: suspend (String) -> EvidenceSource?,
    openSource: (String?, String?) -> Unit,
    kept: KeptPage?,
    tokens: Long?,
) {
    item(key = "u$index") {
        val c = MikaTheme.colors
        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        val show = LocalShowFile.current
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalAlignment = Alignment.End) {
            UserMessage(conversationId, entry.goal, 300.dp) { UserBubbleContent("u$index", 300.dp)(ScreenCopy.plain(it)) }
            // The files sent with the message, each opened from the conversation's workspace.
            if (conversationId != null) AttachmentMessage.parse(entry.goal).items.forEach { f ->
                MikaButton("${f.path.substringAfterLast('/')} · ${f.size}", { scope.launch { openSentAttachment(context, conversationId, f, show) } },
                    Modifier.padding(top = 4.dp).testTag("sent-file"), kind = ButtonKind.Tonal, size = ButtonSize.Small)
            }
            entry.steers.forEach { s ->
                val steer: @Composable () -> Unit = {
                    Text(s.text, Modifier.padding(top = 4.dp).widthIn(max = 280.dp).clip(MikaShapes.userBubble)
                        .background(c.surface).padding(horizontal = 12.dp, vertical = 7.dp).testTag("steer-bubble"),
                        c.ink2, style = MikaType.caption)
                }
                MessageArea("s${s.id}", QuoteMessage.From.You, s.text, "steer-select-${s.id}", lifted = steer) { steer() }
            }
        }
    }
    item(key = "r$index") {
        val c = MikaTheme.colors
        val scope = rememberCoroutineScope()
        val live = entry.status !is ExchangeStatus.Done && entry.status !is ExchangeStatus.Failed &&
            entry.status !is ExchangeStatus.Cancelled
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).testTag("exchange-$index")) {
            entry.rows.forEach { row ->
                Text(row.title, color = if (row.state == StepState.Dim) c.ink3 else c.ink2, style = MikaType.caption)
            }
            if (live) {
                val line = entry.error ?: entry.progressNote.takeIf { it.isNotBlank() }
                    ?: ChatCopy.subtitle(entry, vm.livePlace(entry))?.first
                line?.let { Text(it, Modifier.padding(top = 4.dp).testTag("exchange-status"), c.ink3, style = MikaType.caption) }
            }
            when (val s = entry.status) {
                is ExchangeStatus.Done -> {
                    val answer: @Composable () -> Unit = { Text(s.text, Modifier.testTag("answer"), c.ink, style = MikaType.body) }
                    MessageArea("r$index", QuoteMessage.From.Mika, s.text, "answer-select-$index", lifted = answer) { answer() }
                    if (!s.checked) Text(stringResource(R.string.chat_unverified), color = c.warn, style = MikaType.hint)
                    val runId = entry.runId
                    // A past turn keeps no sources, so whether its run has any is looked up.
                    val sourced by produceState(!s.sources.isNullOrEmpty(), runId) {
                        if (!value && runId != null) value = loadSource(runId)?.entries?.isNotEmpty() == true
                    }
                    if (sourced && runId != null) {
                        MikaButton(stringResource(R.string.source_label), {
                            scope.launch { if (loadSource(runId)?.entries?.isNotEmpty() == true) openSource(runId, null) }
                        }, kind = ButtonKind.Text, size = ButtonSize.Small)
                    }
                }
                is ExchangeStatus.Failed -> Text(s.reason, Modifier.testTag("failure"), c.bad, style = MikaType.body)
                is ExchangeStatus.Cancelled -> s.summary?.let { Text(it, Modifier.testTag("cancelled"), c.ink2, style = MikaType.body) }
                is ExchangeStatus.NeedsInput -> {
                    Text(s.prompt, color = c.ink, style = MikaType.body)
                    s.options?.let { options ->
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            options.forEach { o -> MikaButton(o, { vm.answer(o) }, kind = ButtonKind.Tonal, size = ButtonSize.Small) }
                        }
                    }
                }
                is ExchangeStatus.NeedsConfirmation -> {
                    Text(s.title, color = c.ink, style = MikaType.bodyStrong)
                    Text(s.detail, color = c.ink2, style = MikaType.caption)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        MikaButton(stringResource(R.string.ok_yes), { vm.approve(s.requestKey) }, Modifier.testTag("chat-approve"), size = ButtonSize.Small)
                        MikaButton(stringResource(R.string.no_thanks), { vm.decline(s.requestKey) }, Modifier.testTag("chat-decline"), kind = ButtonKind.Tonal, size = ButtonSize.Small)
                    }
                }
                is ExchangeStatus.NeedsTakeover -> {
                    Text(s.message, color = c.ink, style = MikaType.body)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (takeoverStage == Takeover.Stage.HandedOver) {
                            MikaButton(stringResource(R.string.action_hand_back), vm::handBack, size = ButtonSize.Small)
                            MikaButton(stringResource(R.string.action_finished_myself), vm::finishedMyself, kind = ButtonKind.Tonal, size = ButtonSize.Small)
                        } else {
                            MikaButton(stringResource(R.string.action_take_over), vm::takeOver, size = ButtonSize.Small)
                            MikaButton(stringResource(R.string.action_skip), vm::skip, kind = ButtonKind.Tonal, size = ButtonSize.Small)
                        }
                    }
                }
                is ExchangeStatus.Paused -> if (s.resumable) {
                    MikaButton(stringResource(R.string.chat_continue), vm::resume, Modifier.testTag("chat-resume"), kind = ButtonKind.Tonal, size = ButtonSize.Small)
                }
                ExchangeStatus.Working, is ExchangeStatus.Queued, ExchangeStatus.WaitingUnlock -> {}
            }
            // An ended run's steps open on its timeline.
            if (!live) entry.runId?.let { runId ->
                MikaButton(stringResource(R.string.timeline_title), { openRun(runId) }, Modifier.testTag("open-run"),
                    kind = ButtonKind.Text, size = ButtonSize.Small)
            }
            if (live) {
                MikaButton(stringResource(R.string.action_cancel_task), vm::cancel, Modifier.padding(top = 6.dp).testTag("chat-cancel"),
                    kind = ButtonKind.Text, size = ButtonSize.Small)
            }
        }
    }
    // The files the run shared, opened in the app's viewer when it can show them.
    if (entry.sharedFiles.isNotEmpty()) item(key = "f$index") {
        val context = LocalContext.current
        val show = LocalShowFile.current
        FlowRow(Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            entry.sharedFiles.forEach { f ->
                MikaButton(f.name, { FileViewer.open(context, Uri.parse(f.uri), f.name, show) }, Modifier.testTag("shared-file"),
                    kind = ButtonKind.Tonal, size = ButtonSize.Small)
            }
        }
    }
    keptPageRow(index, entry, kept, vm::closeKeptPage)
}

/** Shows a file of the chat in the app's viewer; [ChatScreen] gives it. */
val LocalShowFile = staticCompositionLocalOf<(Uri, String) -> Unit> { { _, _ -> } }

/**
 * The message field with its send (or stop, while a run holds the composer) button, above it the quote, the
 * staged attachments and what could not be attached. With [voice] an empty field offers hold-to-talk: the
 * heard text goes through [onAppendVoice]; [editRequest] moving on puts the cursor in the field.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Composer(
    modifier: Modifier,
    text: String,
    onTextChange: (String) -> Unit,
    mode: ComposerMode,
    hasConversation: Boolean,
    onSend: () -> Unit,
    onCancel: () -> Unit,
    attachSlot: (@Composable () -> Unit)?,
    attachments: List<PendingAttachment>,
    importing: Boolean,
    rejected: List<String>,
    overLimit: Int,
    onRemoveAttachment: (String) -> Unit,
    onDismissRejected: () -> Unit,
    quote: QuoteMessage.Quote?,
    onClearQuote: () -> Unit,
    editRequest: Int,
    backdrop: GlassBackdrop?,
    reduceMotion: Boolean,
    voice: VoiceSource?,
    onAppendVoice: (String) -> Unit,
    onOpenSpeechModelSettings: () -> Unit,
    holdHereLabel: String?,
    onSetHolding: (Boolean) -> Unit,
) {
    val c = MikaTheme.colors
    val vh = rememberVoiceHold(voice, onAppendVoice)
    val heard = voiceState(vh)
    val holding = vh?.holding == true
    LaunchedEffect(holding) { onSetHolding(holding) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(editRequest) { if (editRequest > 0) focus.requestFocus() }
    Column(modifier.fillMaxWidth().background(c.bg).padding(horizontal = 12.dp, vertical = 8.dp)) {
        // Over a conversation the voice card names the request it speaks into.
        vh?.let { VoiceFloat(it, heard, holdHereLabel?.takeIf { hasConversation } ?: ChatCopy.voicePlaceholder(mode), backdrop, reduceMotion) }
        quote?.let { QuoteChip(it, onClearQuote, Modifier.padding(bottom = 6.dp)) }
        if (attachments.isNotEmpty()) {
            FlowRow(Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                attachments.forEach { a ->
                    Row(Modifier.clip(MikaShapes.pill).background(c.surface).padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(a.name, color = c.ink2, style = MikaType.caption, maxLines = 1)
                        IconButton({ onRemoveAttachment(a.uri) }, Modifier.testTag("attachment-remove"), enabled = !importing) {
                            Icon(MikaIcons.close, stringResource(R.string.chat_attachment_remove), tint = c.ink3)
                        }
                    }
                }
            }
        }
        if (importing) Text(stringResource(R.string.chat_attach_importing), Modifier.padding(bottom = 6.dp), c.ink3, style = MikaType.caption)
        // What could not be attached stays until dismissed.
        if (rejected.isNotEmpty() || overLimit > 0) {
            Row(Modifier.fillMaxWidth().padding(bottom = 6.dp).testTag("attach-rejected"), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    listOfNotNull(
                        rejected.takeIf { it.isNotEmpty() }?.let { stringResource(R.string.chat_attach_rejected, it.joinToString()) },
                        overLimit.takeIf { it > 0 }?.let { stringResource(R.string.chat_attach_over_limit, it, AttachTray.MAX) },
                    ).joinToString("\n"),
                    Modifier.weight(1f), c.warn, style = MikaType.caption,
                )
                IconButton(onDismissRejected) { Icon(MikaIcons.close, stringResource(R.string.chat_attach_dismiss), tint = c.ink3) }
            }
        }
        Box {
            Row(Modifier.voiceDim(holding, reduceMotion), verticalAlignment = Alignment.CenterVertically) {
                attachSlot?.invoke()
                OutlinedTextField(
                    value = text,
                    onValueChange = onTextChange,
                    modifier = Modifier.weight(1f).focusRequester(focus).testTag("composer-input"),
                    placeholder = { Text(stringResource(if (mode == ComposerMode.Busy) R.string.chat_placeholder_busy else R.string.chat_empty_prompt)) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { onSend() }),
                    maxLines = 5,
                )
                // While the run is busy and nothing is typed, the button stops the run; typed text steers it.
                if (mode == ComposerMode.Busy && text.isBlank()) {
                    IconButton(onCancel, Modifier.testTag("composer-stop")) { Icon(MikaIcons.stop, stringResource(R.string.chat_stop), tint = c.ink) }
                } else if (vh != null && text.isBlank() && attachments.isEmpty()) {
                    // An empty field talks instead: hold to speak, a tap tells how.
                    Box(Modifier.size(48.dp).holdToTalk(vh) { vh.toast = ChatCopy.HOLD_TO_TALK }.testTag("composer-voice"), Alignment.Center) {
                        Icon(Icons.Outlined.Mic, stringResource(R.string.capsule_voice_talk), tint = c.accent)
                    }
                } else {
                    IconButton(onSend, Modifier.testTag("composer-send"), enabled = (text.isNotBlank() || attachments.isNotEmpty()) && !importing) {
                        Icon(MikaIcons.up, stringResource(R.string.chat_send), tint = c.accent)
                    }
                }
            }
            vh?.let { VoiceBarCover(it, heard, reduceMotion, Modifier.matchParentSize()) }
        }
    }
    vh?.let { VoiceSheetHost(it, onOpenSpeechModelSettings) }
}

/** The composer's attach button: picks files and stages them for the next message. */
@Composable
fun ChatAttachButton(vm: ChatViewModel, ui: State<ChatUi>) {
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) vm.attach(uris.map { it.toString() })
    }
    IconButton({ pick.launch(arrayOf("*/*")) }, Modifier.testTag("composer-attach"), enabled = !ui.value.importing) {
        Icon(MikaIcons.plus, stringResource(R.string.chat_attach), tint = MikaTheme.colors.ink2)
    }
}

/** The steer behind message [key] (`s<id>`) while the run has not taken it yet, so it can still be withdrawn. */
fun List<Exchange>.withdrawableSteer(key: String): SteerNote? =
    flatMap { it.steers }.firstOrNull { "s${it.id}" == key && it.state == SteerState.Pending }

/** Whether a withdrawn steer's text can go back into the composer as typed: it carries no quote or files. */
fun editableSteer(text: String): Boolean =
    QuoteMessage.parse(text).quote == null && !AttachmentMessage.parse(text).hasAttachments

/** Drops the lifted message back, runs [then], and closes the menu once it has settled. */
fun closeMenu(
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    menu: MutableState<MessageTarget?>,
    then: () -> Unit = {},
) {
    then()
    scope.launch {
        if (reduceMotion) lift.snapTo(0f) else lift.animateTo(0f, tween(MENU_OUT_MS))
        menu.value = null
    }
}
