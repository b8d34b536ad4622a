package com.pelberio.mika.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.CompositionLocalProvider
import com.pelberio.mika.ui.viewer.FileViewerScreen
import com.pelberio.mika.ui.viewer.ViewerKind
import androidx.compose.animation.core.tween
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.ui.components.GlassBackdrop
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
    val frame = frames.collectAsState()
    val webContent = webScreenOpen.collectAsState()
    val editRequest = remember { mutableIntStateOf(0) }
    val backdrop = remember { GlassBackdrop() }
    // The runs of this conversation that have ended, whose tokens the subtitle sums up.
    val endedRuns = remember(ui.value.exchanges) {
        ui.value.exchanges.filter { it.status is ExchangeStatus.Done || it.status is ExchangeStatus.Failed || it.status is ExchangeStatus.Cancelled }
            .mapNotNull { it.runId }
    }
    val runMetrics = rememberRunMetrics(endedRuns)
    val page = ChatPageBackground(
        menuHost, last, chat, kept.value, endedRuns, runMetrics, menuOpen, lift, topHeight, composerHeight, input, prereq,
        backdrop, reduceMotion, voice, openSpeechModel, frame.value, webContent.value, listState, showPhoneSetup, scope,
        context, LocalDensity.current, ui, openRun, evidenceLoader, openSource, openPhoneSetup, openSettings, voiceHolding,
        c, openDrawer, others, editRequest, menu, selecting,
    )
    // A file of the chat the app can show, over the chat until back.
    val viewing = remember { mutableStateOf<Pair<Uri, String>?>(null) }
    Box(Modifier.fillMaxSize().background(c.bg).imePadding()) {
        CompositionLocalProvider(LocalShowFile provides { uri, name -> viewing.value = uri to name }) { with(page) { Content() } }
        viewing.value?.let { (uri, name) ->
            BackHandler { viewing.value = null }
            FileViewerScreen(uri, name, ViewerKind.of(name)) { viewing.value = null }
        }
    }
}
