package com.pelberio.mika.ui

import android.graphics.Bitmap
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
    val last = ui.value.exchanges.lastOrNull()
    // A new exchange scrolls the list to its end.
    LaunchedEffect(ui.value.exchanges.size) {
        if (ui.value.exchanges.isNotEmpty()) chatScrollToEnd(listState, ui.value.exchanges.size * 2 - 1, reduceMotion)
    }
    Box(Modifier.fillMaxSize().background(c.bg).imePadding()) {
        ChatScreenContent(
            menuOpen = false, lift = lift, reduceMotion = reduceMotion, backdrop = null, listState = listState,
            density = LocalDensity.current, ui = ui, input = input, vm = chat, openRun = openRun,
            loadSource = evidenceLoader, openSource = openSource, kept = kept.value, runMetrics = emptyMap(),
            phoneSetupNeeded = showPhoneSetup, openPhoneSetup = openPhoneSetup, openSettings = openSettings,
            voiceHolding = voiceHolding, topHeight = topHeight, composerHeight = composerHeight,
        )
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
    }
}
