package com.pelberio.mika.ui

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.animation.core.tween
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.voice.VoiceSource
import kotlinx.coroutines.flow.StateFlow

/**
 * The chat page: top bar with the live subtitle, the exchanges, the cards for what is missing,
 * and the composer. [frames] and [webScreenOpen] feed the agent's picture-in-picture window.
 */
@Composable
fun ChatScreen(
    chat: ChatViewModel,
    prereq: Prerequisites.Check,
    frames: StateFlow<Bitmap?>,
    webScreenOpen: StateFlow<Boolean>,
    reduceMotion: Boolean,
    openDrawer: () -> Unit,
    openSettings: () -> Unit,
    openRun: (String) -> Unit,
    showPhoneSetup: Boolean,
    openPhoneSetup: () -> Unit,
    evidenceLoader: suspend (String) -> EvidenceSource,
    openSource: (String?, String?) -> Unit,
    voice: VoiceSource,
    openSpeechModel: () -> Unit,
) {
    val c = MikaTheme.colors
    val ui = chat.ui.collectAsState()
    val kept = chat.keptPage.collectAsState()
    val others = chat.otherRunning.collectAsState()
    val input = rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    val topHeight = remember { mutableIntStateOf(0) }
    val composerHeight = remember { mutableIntStateOf(0) }
    val voiceHolding = remember { mutableStateOf(false) }
    val lift = remember { Animatable(0f) }
    val menu = remember { mutableStateOf<MessageTarget?>(null) }
    val selecting = remember { mutableStateOf<String?>(null) }
    val menuHost = remember { MessageMenuHost(menu, selecting) }
    val menuOpen = menu.value != null
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    LaunchedEffect(menu.value) {
        if (menu.value != null) {
            if (reduceMotion) lift.snapTo(1f) else lift.animateTo(1f, tween(MENU_IN_MS))
        }
    }
    val last = ui.value.exchanges.lastOrNull()
    // A new exchange scrolls the list to its end.
    LaunchedEffect(ui.value.exchanges.size) {
        if (ui.value.exchanges.isNotEmpty()) chatScrollToEnd(listState, ui.value.exchanges.size * 2 - 1, reduceMotion)
    }
    Box(Modifier.fillMaxSize().background(c.bg).imePadding()) {
        CompositionLocalProvider(LocalMessageMenu provides menuHost) {
        ChatScreenContent(
            menuOpen = menuOpen, lift = lift, reduceMotion = reduceMotion, backdrop = null, listState = listState,
            density = LocalDensity.current, ui = ui, input = input, vm = chat, openRun = openRun,
            loadSource = evidenceLoader, openSource = openSource, kept = kept.value, runMetrics = emptyMap(),
            phoneSetupNeeded = showPhoneSetup, openPhoneSetup = openPhoneSetup, openSettings = openSettings,
            voiceHolding = voiceHolding, topHeight = topHeight, composerHeight = composerHeight,
        )
        }
        // 副标题:先看当前一轮,再看留存页面。
        val subtitle = ChatCopy.subtitle(last, last?.let { chat.livePlace(it) })
            ?: kept.value?.let { ChatCopy.KEPT_PAGE to ChatCopy.Tone.Ok }
        Column(Modifier.fillMaxWidth().background(c.bg).onSizeChanged { topHeight.intValue = it.height }) {
            TopBar(
                title = "Mika",
                navIcon = MikaIcons.menu,
                onNav = openDrawer,
                navDescription = stringResource(R.string.chat_menu),
                hasBadge = others.value.isNotEmpty(),
                subtitle = subtitle?.first,
                subtitleColor = when (subtitle?.second) {
                    null -> Color.Unspecified
                    ChatCopy.Tone.Accent -> c.accent
                    ChatCopy.Tone.Warn -> c.warn
                    ChatCopy.Tone.Ok -> c.ok
                },
            )
        }
        Composer(
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                .onSizeChanged { composerHeight.intValue = it.height },
            text = input.value,
            onTextChange = { input.value = it },
            mode = ui.value.composer,
            onSend = { if (chat.send(input.value, prereq)) input.value = "" },
            onCancel = chat::cancel,
        )
        // The menu of the long-pressed message; every action closes it first.
        menu.value?.let { target ->
            val steer = ui.value.exchanges.withdrawableSteer(target.key)
            // A steer can be taken back into the composer only while the composer holds nothing.
            val composerFree = input.value.isBlank() && ui.value.quote == null && ui.value.attachments.isEmpty() && !ui.value.importing
            val branch = chat.branchTurn(target.key)
            val retry = chat.retryTurn(target.key)
            MessageMenu(
                target = target,
                progress = { lift.value },
                onCopy = { closeMenu(scope, reduceMotion, lift, menu) { copyMessage(context, target.text) } },
                onQuote = { closeMenu(scope, reduceMotion, lift, menu) { chat.quote(target.from, target.text) } },
                onSelect = {
                    closeMenu(scope, reduceMotion, lift, menu) {
                        selecting.value = target.key
                        Toast.makeText(context, context.getString(R.string.chat_select_hint), Toast.LENGTH_SHORT).show()
                    }
                },
                onDismiss = { closeMenu(scope, reduceMotion, lift, menu) },
                onEdit = steer?.takeIf { composerFree && editableSteer(it.text) }?.let { hit ->
                    { closeMenu(scope, reduceMotion, lift, menu) { chat.editSteer(hit.id)?.let { input.value = it } } }
                },
                onWithdraw = steer?.let { hit -> { closeMenu(scope, reduceMotion, lift, menu) { chat.withdrawSteer(hit.id) } } },
                onBranch = branch?.let { turn ->
                    { closeMenu(scope, reduceMotion, lift, menu) { scope.launch { branchAndToast(chat, turn, context, input) } } }
                },
                onBranchRetry = retry?.let { turn ->
                    { closeMenu(scope, reduceMotion, lift, menu) { scope.launch { BranchFailedToast(chat, turn, context, input)() } } }
                },
            )
        }
    }
}
