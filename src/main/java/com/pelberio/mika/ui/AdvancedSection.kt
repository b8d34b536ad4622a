/*
 * Builds the sandbox part of the advanced settings screen. AdvancedSettings holds the sandbox
 * state, a usage reader and the callbacks, and passes them to AdvancedSection, which only draws
 * rows and confirmation dialogs. Usage is measured off the main thread in an effect keyed by
 * clearTick. Each clear or reset increments that counter once it finishes, which triggers a new
 * measurement. Each dialog's open state lives inside AdvancedSection, and confirming closes the
 * dialog before calling the matching callback.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.sandbox.SandboxUsage
import com.pelberio.mika.cap.sandbox.SandboxUsageReader
import com.pelberio.mika.cap.sandbox.WorkspaceUsage
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.HairlineList
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.SwitchRow
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AdvancedSettings() {
    val context = LocalContext.current
    // Remembered so every recomposition uses the same SandboxState; its status flow is collected
    // as Compose state.
    val state = remember { SandboxState.get(context) }
    val status by state.status.collectAsState()
    // Seeded once from state.networkAllowed. onNetworkChange writes both this copy and the state,
    // so the switch shows the new value on the next recomposition.
    var netAllowed by remember { mutableStateOf(state.networkAllowed) }
    val app = context.applicationContext as MikaApp
    // The reader gets lambdas rather than lists, so each call reads the conversation list and the
    // active conversations as they are at that moment.
    val reader: SandboxUsageReader = remember {
        SandboxUsageReader(
            SandboxDirs(context),
            { app.conversations.list() },
            { app.taskState.activeConversations.value },
        )
    }
    // Stays null until the first read finishes, so AdvancedSection leaves the usage group out
    // until then.
    var usage by remember { mutableStateOf<SandboxUsage?>(null) }
    // Each increment changes the LaunchedEffect key. That cancels a read still in progress and
    // starts a new one. Example: after two clears the tick is 2 and the effect has started three
    // times.
    var clearTick by remember { mutableIntStateOf(0) }
    LaunchedEffect(clearTick) {
        // The reader is given the sandbox directories and runs on Dispatchers.IO. The result is
        // assigned back on the composition's dispatcher.
        usage = withContext(Dispatchers.IO) { reader.read() }
    }
    val scope = rememberCoroutineScope()

    // 清除失敗也照樣重新量一次用量
    fun clearing(block: suspend () -> Unit) {
        // Launched in the composition's coroutine scope, so leaving the screen cancels a pending
        // clear.
        scope.launch {
            runCatching { block() }
            clearTick++
        }
    }

    AdvancedSection(
        status = status,
        networkAllowed = netAllowed,
        isolationIssue = state.isolationIssue != null,
        onNetworkChange = {
            state.networkAllowed = it
            netAllowed = it
        },
        onReset = {
            scope.launch {
                // This call is not wrapped in runCatching the way clearing is. Usage is only
                // re-read once rebuild returns normally.
                SandboxState.get(context).rebuild(context)
                clearTick++
            }
        },
        usage = usage,
        onClearWorkspace = { ws -> clearing { reader.clear(ws.dirName) } },
        onClearAll = { clearing { reader.clearAll() } },
    )
}

@Composable
fun AdvancedSection(
    status: SandboxStatus,
    networkAllowed: Boolean,
    isolationIssue: Boolean,
    onNetworkChange: (Boolean) -> Unit,
    onReset: () -> Unit,
    // 用量為 null = 還沒量
    usage: SandboxUsage? = null,
    onClearWorkspace: (WorkspaceUsage) -> Unit = {},
    onClearAll: () -> Unit = {},
) {
    // An unsupported sandbox shows nothing at all: no rows, no usage group and no dialogs.
    if (status is SandboxStatus.Unsupported) return
    var confirm by remember { mutableStateOf(false) }
    // Holds the workspace that is waiting for confirmation. null means that dialog is closed.
    var clearWorkspace by remember { mutableStateOf<WorkspaceUsage?>(null) }
    var clearAll by remember { mutableStateOf(false) }
    GroupCard {
        SwitchRow(
            label = tr(R.string.sandbox_network),
            sub = tr(R.string.sandbox_network_note),
            checked = networkAllowed,
            onChange = onNetworkChange,
        )
        // The isolation warning appears only when SandboxState reported a non-null isolationIssue.
        if (isolationIssue) Note(tr(R.string.sandbox_isolation_issue), MikaTheme.colors.bad)
        HairlineList {
            // The smart cast to Ready is what makes arch and baseVersion available for the
            // trailing text.
            if (status is SandboxStatus.Ready) {
                ListRow(
                    null,
                    title = tr(R.string.sandbox_version_label),
                    trailing = {
                        Text(
                            "${status.arch}（${status.baseVersion}）",
                            style = MikaType.hint,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                )
            }
            // Tapping only opens the confirmation dialog. The rebuild itself runs from that
            // dialog's confirm button.
            ListRow(
                null,
                tr(R.string.sandbox_reset),
                showChevron = true,
                tint = MikaTheme.colors.accent,
                onClick = { confirm = true },
            )
        }
    }

    // No usage group appears until AdvancedSettings has finished its first read.
    if (usage != null) {
        UsageGroup(
            usage,
            onClear = { clearWorkspace = it },
            onClearAll = { clearAll = true },
        )
    }

    // 清空單一工作區前先確認
    clearWorkspace?.let { ws ->
        MikaDialog(
            onDismissRequest = { clearWorkspace = null },
            title = { Text(tr(R.string.sandbox_usage_clear)) },
            text = { Text(SandboxCopy.clearBody(ws)) },
            confirmButton = {
                TextButton(onClick = {
                    clearWorkspace = null
                    onClearWorkspace(ws)
                }) { Text(tr(R.string.sandbox_clear_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { clearWorkspace = null }) { Text(tr(R.string.mika_cancel)) }
            },
        )
    }
    // Confirming resets the flag before calling onClearAll, so the dialog closes even though the
    // clear runs asynchronously.
    if (clearAll) {
        MikaDialog(
            onDismissRequest = { clearAll = false },
            title = { Text(SandboxCopy.CLEAR_ALL_TITLE) },
            text = { Text(SandboxCopy.CLEAR_ALL_BODY) },
            confirmButton = {
                TextButton(onClick = {
                    clearAll = false
                    onClearAll()
                }) { Text(SandboxCopy.CLEAR_ALL) }
            },
            dismissButton = {
                TextButton(onClick = { clearAll = false }) { Text(tr(R.string.mika_cancel)) }
            },
        )
    }

    // Same pattern for reset: the flag clears first, then onReset launches the rebuild.
    if (confirm) {
        MikaDialog(
            onDismissRequest = { confirm = false },
            title = { Text(tr(R.string.sandbox_reset)) },
            text = { Text(tr(R.string.sandbox_reset_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    onReset()
                }) { Text(tr(R.string.sandbox_reset)) }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text(tr(R.string.mika_cancel)) }
            },
        )
    }
}

/** 左側內縮的提示文字。 */
@Composable
private fun Note(text: String, color: Color) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(start = 60.dp, end = 16.dp, bottom = 10.dp),
        color = color,
        style = MikaType.hint,
    )
}

/**
 * Draws the usage totals, then a card with one row per workspace, then a fixed footnote. Clear
 * requests only go back up through onClear and onClearAll, which open the dialogs in
 * AdvancedSection.
 */
@Composable
private fun UsageGroup(u: SandboxUsage, onClear: (WorkspaceUsage) -> Unit, onClearAll: () -> Unit) {
    val c = MikaTheme.colors
    GroupLabel(SandboxCopy.USAGE_TITLE)
    GroupCard {
        // Each entry destructures into a description and a byte count. Only index 0 passes first =
        // true to ListRow.
        SandboxCopy.usageRows(u).forEachIndexed { i, (desc, bytes) ->
            ListRow(
                null,
                desc,
                first = i == 0,
                trailing = { Text(SandboxCopy.size(bytes), style = MikaType.hint) },
            )
        }
    }
    // The workspace card is left out entirely when there are no workspaces.
    if (u.workspaces.isNotEmpty()) {
        GroupCard(Modifier.padding(top = 8.dp)) {
            u.workspaces.forEachIndexed { i, ws ->
                ListRow(
                    null,
                    title = SandboxCopy.workspaceTitle(ws),
                    subtitle = if (ws.busy) tr(R.string.sandbox_usage_busy) else null,
                    first = i == 0,
                    // 忙碌中的工作區不可點
                    onClick = if (ws.busy) null else ({ onClear(ws) }),
                    trailing = { Text(SandboxCopy.workspaceUsageText(ws), style = MikaType.hint) },
                )
            }
            // The clear-all row appears only if at least one workspace is not busy. For example,
            // with two workspaces that are both busy, no row is shown.
            if (u.workspaces.any { !it.busy }) {
                ListRow(null, SandboxCopy.CLEAR_ALL, tint = c.bad, onClick = onClearAll)
            }
        }
    }
    // Shown below the groups whether or not any workspaces exist.
    Text(
        SandboxCopy.USAGE_NOTE,
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp),
        color = c.ink3,
        style = MikaType.hint,
    )
}
