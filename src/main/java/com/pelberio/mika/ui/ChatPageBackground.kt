/*
 * Builds the chat page as a stack of layers inside a Box: the message list under a menu provider,
 * a top bar with a chosen subtitle, a composer pinned to the bottom, a floating agent pip, and a
 * message menu shown only while a target is set. The class mostly forwards caller-supplied state
 * and callbacks. Its own logic is choosing the subtitle, wiring the composer callbacks, computing
 * the pip's scroll target and building the menu actions. The top bar and composer write their
 * measured heights into topHeight and composerHeight, which the list content and pip read as
 * insets. The lift animatable drives the menu's progress and the behindMenu modifier on the top
 * bar and composer.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import com.pelberio.mika.R
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.ui.components.GlassBackdrop
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.VoiceSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every field is a reference passed in by the caller. The MutableState
 * and MutableIntState fields are written from callbacks below, so any reader of the same holders
 * sees the change, including this composable when it recomposes.
 */
internal class ChatPageBackground(
    private val menuHost: MessageMenuHost,
    private val last: Exchange?,
    private val vm: ChatViewModel,
    private val kept: KeptPage?,
    private val endedRuns: List<String>,
    private val runMetrics: Map<String, RunMetrics>,
    private val menuOpen: Boolean,
    private val lift: Animatable<Float, AnimationVector1D>,
    private val topHeight: MutableIntState,
    private val composerHeight: MutableIntState,
    private val input: MutableState<String>,
    private val check: Prerequisites.Check,
    private val backdrop: GlassBackdrop,
    private val reduceMotion: Boolean,
    private val voice: VoiceSource,
    private val openSpeechModel: () -> Unit,
    private val frame: Bitmap?,
    private val webContent: Boolean,
    private val listState: LazyListState,
    private val phoneSetupNeeded: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val density: Density,
    private val ui: State<ChatUi>,
    private val openRun: (String) -> Unit,
    private val loadSource: suspend (String) -> EvidenceSource?,
    private val openSource: (String?, String?) -> Unit,
    private val openPhoneSetup: () -> Unit,
    private val openSettings: () -> Unit,
    private val voiceHolding: MutableState<Boolean>,
    private val c: MikaColors,
    private val onOpenDrawer: () -> Unit,
    private val others: State<List<String>>,
    private val editRequest: MutableIntState,
    private val menu: MutableState<MessageTarget?>,
    private val selecting: MutableState<String?>,
) {
    // Declared on BoxScope so the composer can use align(BottomCenter). Box draws later children
    // over earlier ones, so this emission order puts the menu above the pip, the pip above the
    // composer, and the list at the bottom.
    @Composable
    fun BoxScope.Content() {

                // The menu host is visible through LocalMessageMenu only to composables inside
                // this block. The top bar, composer, pip and menu below are outside it.
                CompositionLocalProvider(LocalMessageMenu provides menuHost) {
                    // Receives the same height holders that the top bar and composer fill through
                    // onSizeChanged below. Before their first layout, the holders keep whatever
                    // starting value the caller gave them.
                    ChatScreenContent(
                        menuOpen = menuOpen,
                        lift = lift,
                        reduceMotion = reduceMotion,
                        backdrop = backdrop,
                        listState = listState,
                        density = density,
                        ui = ui,
                        input = input,
                        vm = vm,
                        openRun = openRun,
                        loadSource = loadSource,
                        openSource = openSource,
                        kept = kept,
                        runMetrics = runMetrics,
                        phoneSetupNeeded = phoneSetupNeeded,
                        openPhoneSetup = openPhoneSetup,
                        openSettings = openSettings,
                        voiceHolding = voiceHolding,
                        topHeight = topHeight,
                        composerHeight = composerHeight,
                    )
                }
                // 副标题:先看当前一轮,再看留存页面,最后是整段对话的汇总。
                val subtitle = ChatCopy.subtitle(last, last?.let { vm.livePlace(it) })
                    ?: kept?.let { ChatCopy.KEPT_PAGE to ChatCopy.Tone.Ok }
                    ?: ChatTokensCopy.conversationSubtitle(endedRuns, runMetrics)?.let { it to null }
                // The lift value is passed as a lambda, so behindMenu reads the animated value
                // when it calls it rather than getting one snapshot here. onSizeChanged records
                // the column's measured pixel height for the list and pip insets.
                Column(
                    modifier =
                        Modifier
                            .behindMenu(menuOpen, { lift.value })
                            .onSizeChanged { topHeight.intValue = it.height },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The badge shows whenever others is non-empty. The subtitle pair is text plus
                    // an optional tone. If every source in the chain above is null, both the
                    // subtitle and its tone are null.
                    TopBar(
                        title = "Mika",
                        navIcon = MikaIcons.menu,
                        onNav = onOpenDrawer,
                        navDescription = stringResource(R.string.chat_menu),
                        hasBadge = others.value.isNotEmpty(),
                        actions = { ChatTopBarExtras(vm) },
                        subtitle = subtitle?.first,
                        subtitleColor = when (subtitle?.second) {
                            // A null tone comes from the conversation summary, which is paired
                            // with null, or from having no subtitle at all. It leaves the colour
                            // unspecified.
                            null -> Color.Unspecified
                            ChatCopy.Tone.Accent -> c.accent
                            ChatCopy.Tone.Warn -> c.warn
                            ChatCopy.Tone.Ok -> c.ok
                        },
                    )
                }
                // onSend clears the draft only when vm.send returns true, so a refused send keeps
                // the typed text. Voice text is merged into the existing draft through
                // HoldToTalk.join rather than replacing it. holdHereLabel is null when there is no
                // last exchange or it has no goal.
                Composer(
                    modifier =
                        Modifier
                            .align(Alignment.BottomCenter)
                            .behindMenu(menuOpen, { lift.value })
                            .onSizeChanged { composerHeight.intValue = it.height },
                    text = input.value,
                    onTextChange = { input.value = it },
                    mode = ui.value.composer,
                    hasConversation = ui.value.exchanges.isNotEmpty(),
                    onSend = { if (vm.send(input.value, check)) input.value = "" },
                    onCancel = vm::cancel,
                    attachSlot =
                        if (ui.value.attachEnabled && ui.value.composer == ComposerMode.Idle) {
                            { ChatAttachButton(vm, ui) }
                        } else {
                            // The attach button is offered only while attaching is enabled and the
                            // composer is Idle. In any other mode no slot is passed.
                            null
                        },
                    attachments = ui.value.attachments,
                    importing = ui.value.importing,
                    rejected = ui.value.rejected,
                    overLimit = ui.value.droppedAttachments,
                    onRemoveAttachment = vm::removeAttachment,
                    onDismissRejected = vm::dismissRejected,
                    quote = ui.value.quote,
                    onClearQuote = vm::clearQuote,
                    editRequest = editRequest.intValue,
                    backdrop = backdrop,
                    reduceMotion = reduceMotion,
                    voice = voice,
                    onAppendVoice = { input.value = HoldToTalk.join(input.value, it) },
                    onOpenSpeechModelSettings = openSpeechModel,
                    holdHereLabel = last?.goal?.let(ChatCopy::plainTitle),
                    onSetHolding = { voiceHolding.value = it },
                )
                // The onAttention handler marks the pip attended and scrolls to the last exchange, not
                // to the trailing cards. For example, with 10 items, a files card and a phone
                // setup card, lastIndex is 10 - 1 - 2 = 7.
                AgentPip(
                    pip = ui.value.pip,
                    frame = frame,
                    webContent = webContent,
                    reduceMotion = reduceMotion,
                    topInset = topHeight.intValue.toFloat(),
                    bottomInset = composerHeight.intValue.toFloat(),
                    onExpand = vm::expandPip,
                    onCollapse = vm::collapsePip,
                    onReopen = vm::reopenPip,
                    onAttention =
                        {
                            vm.attendPip()
                            // 文件卡和手机设置卡排在最后一轮之后,跳过它们。
                            val lastIndex =
                                listState.layoutInfo.totalItemsCount -
                                    1 -
                                    (
                                        (if (last?.sharedFiles?.isNotEmpty() == true) 1 else 0) +
                                            (if (phoneSetupNeeded) 1 else 0)
                                    )
                            if (lastIndex >= 0) {
                                // chatScrollToEnd is called inside a launched coroutine in the
                                // caller's scope. If totalItemsCount is 1 and both trailing cards
                                // are counted, lastIndex is 1 - 1 - 2 = -2, and no scroll is
                                // started.
                                scope.launch { chatScrollToEnd(listState, lastIndex, reduceMotion) }
                            }
                        },
                    onClose =
                        {
                            vm.closePip()
                            Toast
                                .makeText(context, context.getString(R.string.pip_closed_hint), Toast.LENGTH_SHORT)
                                .show()
                        },
                )
                // The menu exists only while menu.value holds a target. The steer, branch and
                // retry lookups are redone on each recomposition from the target's key.
                menu
                    .value
                    ?.let { target ->
                        val steer =
                            ui.value
                                .exchanges
                                .withdrawableSteer(target.key)
                        // 输入栏没有草稿、引用或附件时才可以把转向取回来编辑。
                        val composerFree = input.value.isBlank() && ui.value.quote == null && ui.value.attachments.isEmpty() && !ui.value.importing
                        // A null result from branchTurn makes onBranch null below. retryTurn does
                        // the same for onBranchRetry.
                        val branch = vm.branchTurn(target.key)
                        val retry = vm.retryTurn(target.key)
                        // Every action, dismiss included, goes through closeMenu with the same
                        // scope, lift and menu holder. The trailing block is the work to run;
                        // onDismiss passes none.
                        MessageMenu(
                            target = target,
                            progress = { lift.value },
                            onCopy = {
                                closeMenu(scope, reduceMotion, lift, menu) {
                                    // Copies the message text exactly as the target holds it.
                                    copyMessage(context, target.text)
                                }
                            },
                            onQuote = {
                                closeMenu(scope, reduceMotion, lift, menu) {
                                    // Quotes with the sender and text of the target.
                                    vm.quote(target.from, target.text)
                                }
                            },
                            onSelect = {
                                closeMenu(scope, reduceMotion, lift, menu) {
                                    // Stores the message key in selecting, then shows a short hint
                                    // toast.
                                    selecting.value = target.key
                                    Toast
                                        .makeText(context, context.getString(R.string.chat_select_hint), Toast.LENGTH_SHORT)
                                        .show()
                                }
                            },
                            onDismiss = { closeMenu(scope, reduceMotion, lift, menu) },
                            onEdit =
                                steer
                                    ?.takeIf { composerFree && editableSteer(it.text) }
                                    ?.let { hit ->
                                        {
                                            // Edit needs three things: a withdrawable steer for
                                            // this key, a free composer, and editableSteer
                                            // accepting the steer's text. Otherwise onEdit is
                                            // null.
                                            closeMenu(scope, reduceMotion, lift, menu) {
                                                // editSteer returns the text to put back into the
                                                // composer, or null. On null, the draft and edit
                                                // request are left untouched.
                                                vm
                                                    .editSteer(hit.id)
                                                    ?.let {
                                                        input.value = it
                                                        // editRequest is a counter, not a flag. Each
                                                        // successful edit raises it by one, so the composer
                                                        // sees a new value even when the same text is loaded
                                                        // twice.
                                                        editRequest.intValue = editRequest.intValue + 1
                                                    }
                                            }
                                        }
                                    },
                            onWithdraw =
                                steer?.let { hit ->
                                    {
                                        // Unlike edit, withdraw needs only a withdrawable steer.
                                        // It is offered even when the composer holds a draft,
                                        // quote or attachments.
                                        closeMenu(scope, reduceMotion, lift, menu) {
                                            vm.withdrawSteer(hit.id)
                                        }
                                    }
                                },
                            onBranch =
                                branch?.let { id ->
                                    {
                                        closeMenu(scope, reduceMotion, lift, menu) {
                                            // branchAndToast runs in a coroutine launched from
                                            // within the closeMenu block. It receives the input
                                            // holder along with the branch id.
                                            scope.launch { branchAndToast(vm, id, context, input) }
                                        }
                                    }
                                },
                            onBranchRetry =
                                retry?.let { id ->
                                    {
                                        closeMenu(scope, reduceMotion, lift, menu) {
                                            // Builds a BranchFailedToast for the retry id and
                                            // invokes it at once, inside a coroutine launched in
                                            // the same scope.
                                            scope.launch { BranchFailedToast(vm, id, context, input)() }
                                        }
                                    }
                                },
                        )
                    }
    }
}
