/*
 * Builds the root chat screen by wiring app state and navigation into ChatScreen's callbacks. Each
 * callback is remembered against the state holders or NavStack it captures, so recompositions
 * reuse it until those inputs change. Navigation callbacks write their arguments into shared state
 * before pushing a route.
 */
package com.pelberio.mika.ui

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.theme.MikaTheme

/** Chat content of MikaRoot; the host supplies the drawer opener. */
@Composable
internal fun MikaRootChatContent(
    app: MikaApp,
    check: Prerequisites.Check,
    nav: NavStack,
    onFix: (Fix) -> Unit,
    context: Context,
    runId: MutableState<String?>,
    sourceRunId: MutableState<String?>,
    sourceLegacyText: MutableState<String?>,
    phoneSetupNeeded: State<Boolean>,
    status: State<SystemStatus>,
    openDrawer: () -> Unit,
) {
    val openSettings = remember(nav) { { nav.push(Route.Settings) } }
    val openRun = remember(runId, nav) { { id: String ->
        runId.value = id
        // The id is stored first so it is already set when Run is pushed.
        nav.push(Route.Run)
    } }
    // For example, setup needed while the built-in shell is Running gives false.
    val showPhoneSetup =
        phoneSetupNeeded.value && status.value.builtinShell != BuiltinShellStatus.Running
    val openPhoneSetup = remember(onFix) { { onFix(Fix.OpenPhoneSetup) } }
    // evidenceSourceFor switches to Dispatchers.IO, so loading runs off the main thread even when
    // ChatScreen calls it from a UI coroutine.
    val evidenceSourceLoader = remember<suspend (String) -> EvidenceSource>(context) {
        context::evidenceSourceFor
    }
    // Either value may be null; both replace the previous pair before Source is pushed.
    val openSource = remember(sourceRunId, sourceLegacyText, nav) {
        { evidenceRunId: String?, evidenceLegacyText: String? ->
            sourceRunId.value = evidenceRunId
            sourceLegacyText.value = evidenceLegacyText
            nav.push(Route.Source)
        }
    }
    val openSpeechModel = remember(nav) { { nav.push(Route.SpeechModel) } }
    ChatScreen(
        chat = app.chat, prereq = check, frames = app.taskState.frames,
        webScreenOpen = app.tasks.webScreenOpen, reduceMotion = MikaTheme.reduceMotion,
        openDrawer = openDrawer, openSettings = openSettings, openRun = openRun,
        showPhoneSetup = showPhoneSetup, openPhoneSetup = openPhoneSetup,
        evidenceLoader = evidenceSourceLoader, openSource = openSource,
        voice = app.voice, openSpeechModel = openSpeechModel,
    )
}
