/*
 * Runs the device self-check and shows its progress and report. SelfCheckScreen creates a
 * SelfCheckRunner on demand, runs it on a background coroutine, and passes whichever state flow is
 * current to the stateless SelfCheckContent. That composable draws the buttons, one row per check
 * and, once the run has ended, the rendered report. Before any run the screen collects a local
 * idle flow, and after a start it switches to the runner's own flow. The copy and issue actions
 * both render the same sanitized report text onto the clipboard, and the issue action then also
 * opens a browser. look and valueTone turn each check status into an icon, a tile tone and a value
 * tone.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.about.Diagnostics
import com.pelberio.mika.core.selfcheck.CheckStatus
import com.pelberio.mika.core.selfcheck.SelfCheckReport
import com.pelberio.mika.core.selfcheck.SelfCheckRunner
import com.pelberio.mika.core.selfcheck.SelfCheckState
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.selfcheck.AndroidSelfCheck
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The self-check page. Idle it shows an intro and the start button; running it
 * lists each check with its current status and offers a cancel button; done it
 * adds a read-only report with copy-to-clipboard and an issue-report action.
 */
@Composable
fun SelfCheckScreen(status: SystemStatus, onBack: () -> Unit) {
    val context = LocalContext.current
    // The cast assumes the application object is a MikaApp; any other Application type would throw
    // ClassCastException here.
    val app = context.applicationContext as MikaApp
    // Stable across recompositions; always reads the freshest snapshot.
    val stateStatus = rememberUpdatedState(status)
    // The global task lock; the start button is disabled while it is busy.
    val taskBusy by app.taskState.busy.collectAsState()

    val scope = rememberCoroutineScope()
    // Held in Compose state, so assigning a new runner recomposes and makes the collection below
    // switch to that runner's flow.
    val runner = remember { mutableStateOf<SelfCheckRunner?>(null) }
    // Kept so cancel can reach the running coroutine; each start overwrites it with the new job.
    val job = remember { mutableStateOf<Job?>(null) }
    // Idle state shown until a runner exists.
    val idle = remember { MutableStateFlow(SelfCheckState()) }
    // With no runner this collects the idle flow, so the first frame shows a default
    // SelfCheckState; after a tap on start, runner.value changes and collectAsState restarts on
    // the runner's state.
    val state by (runner.value?.state ?: idle).collectAsState()

    // The lambda is rebuilt only when context, the state holder or scope changes. Because the
    // check reads stateStatus.value each time it asks, it still sees the newest SystemStatus even
    // though the lambda is reused.
    val start = remember(context, stateStatus, scope) {
        {
            // Each start builds a fresh runner, so a repeated run begins from new results rather
            // than the previous ones.
            val r = SelfCheckRunner(AndroidSelfCheck(context) { stateStatus.value })
            runner.value = r
            // Dispatchers.Default keeps the check work off the main thread; the job belongs to the
            // composition scope, so it is cancelled when the screen leaves composition.
            job.value = scope.launch(Dispatchers.Default) { r.run() }
        }
    }
    // Before any start the job is null, and this does nothing.
    val cancel = remember<() -> Unit> { { job.value?.cancel() } }
    // Keyed on state so the captured lambda renders the latest results; the rendering happens on
    // tap, not on every recomposition.
    val copy = remember(context, state) {
        { copyReport(context, render(state), tr(R.string.selfcheck_copied)) }
    }
    val github = remember(context, state) {
        {
            // Copies first, so the full report is on the clipboard for the issue body, while the
            // URL is built only from state.facts.
            copyReport(context, render(state), tr(R.string.selfcheck_github_copied))
            openInBrowser(context, SelfCheckReport.issueUrl("https://issues.example/", state.facts))
        }
    }

    SelfCheckContent(state, taskBusy, start, cancel, copy, github, onBack)
}

/**
 * Both the on-screen report and the copied text go through this with Diagnostics::sanitize, so
 * what is shown matches what is copied.
 */
private fun render(s: SelfCheckState): String = SelfCheckReport.render(s, Diagnostics::sanitize)

/**
 * Replaces the primary clip with the plain text and then confirms with a long toast that shows the
 * given message.
 */
private fun copyReport(context: Context, text: String, toast: String) {
    val clip = context.getSystemService(ClipboardManager::class.java)
    clip.setPrimaryClip(ClipData.newPlainText("Mika self-check", text))
    Toast.makeText(context, toast, Toast.LENGTH_LONG).show()
}

/**
 * Stateless: it takes the state and busy flag as parameters and reports every tap through a
 * callback. This keeps it drivable in tests through the test tags it sets. Only the Running phase
 * shows cancel; every other phase shows start.
 */
@Composable
fun SelfCheckContent(
    state: SelfCheckState,
    taskBusy: Boolean,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onCopy: () -> Unit,
    onGithub: () -> Unit,
    onBack: () -> Unit,
) {
    val running = state.phase == SelfCheckState.Phase.Running
    PageScaffold(stringResource(R.string.selfcheck_title), onBack = onBack) {
        FooterNote(stringResource(R.string.selfcheck_intro))

        if (running) {
            MikaButton(
                stringResource(R.string.selfcheck_cancel),
                onCancel,
                Modifier.fillMaxWidth().testTag("selfcheck-cancel"),
                kind = ButtonKind.Tonal,
            )
        } else {
            // The label switches to "again" once state.ended is true. The button is disabled while
            // the global task lock is busy, so a self-check cannot start alongside another task.
            MikaButton(
                stringResource(
                    if (state.ended) R.string.selfcheck_again else R.string.selfcheck_start,
                ),
                onStart,
                Modifier.fillMaxWidth().testTag("selfcheck-start"),
                enabled = !taskBusy,
            )
            // Shown only in the non-running branch, next to the disabled start button, to explain
            // why it cannot be pressed.
            if (taskBusy) {
                FooterNote(
                    stringResource(R.string.selfcheck_task_running),
                    Modifier.padding(top = 8.dp),
                    color = MikaTheme.colors.warn,
                )
            }
        }

        // One row per check, led by its status icon.
        GroupLabel(stringResource(R.string.selfcheck_checks), Modifier.padding(top = 12.dp))
        GroupCard {
            // Rows follow the order of state.results; index == 0 tells ListRow whether this row is
            // the first one in the card.
            state.results.forEachIndexed { index, result ->
                val (icon, tone) = look(result.status)
                ListRow(
                    icon,
                    SelfCheckCopy.name(result.check),
                    SelfCheckCopy.line(result),
                    index == 0,
                    tone = tone,
                    // Value row: a plain-ink 状态 column, pass filled in ok.
                    trailing = {
                        RowValue(SelfCheckCopy.status(result.status), valueTone(result.status))
                    },
                )
            }
        }

        if (state.ended) {
            // Remembered per state, so the report is rendered once for each state change rather
            // than on every recomposition.
            val report = remember(state) { render(state) }
            GroupLabel(stringResource(R.string.selfcheck_report))
            // The terminal report scrolls both ways instead of wrapping.
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = 360.dp)
                    .testTag("selfcheck-report")
                    .background(MikaTheme.colors.fill, RoundedCornerShape(12.dp))
                    .verticalScroll(rememberScrollState())
                    .horizontalScroll(rememberScrollState())
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Monospace with a fixed line height keeps the report's columns aligned; long
                // lines scroll sideways instead of wrapping.
                Text(
                    text = report,
                    color = MikaTheme.colors.ink2,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 17.sp,
                )
            }
            // The two report actions share a row with equal widths.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The equal weight(1f) on both buttons splits the row's width evenly after the
                // 10dp gap.
                MikaButton(
                    stringResource(R.string.selfcheck_copy),
                    onCopy,
                    Modifier.weight(1f).testTag("selfcheck-copy"),
                )
                MikaButton(
                    stringResource(R.string.selfcheck_github),
                    onGithub,
                    Modifier.weight(1f).testTag("selfcheck-github"),
                    kind = ButtonKind.Tonal,
                )
            }
            FooterNote(stringResource(R.string.selfcheck_report_note))
        }
    }
}

/**
 * Maps a check state to its leading icon and tint: pending → clock / neutral ·
 * running → refresh / accent · pass → check / ok · partial → exclaim / warn ·
 * fail → close / bad · skipped → more / neutral.
 */
private fun look(s: CheckStatus): Pair<ImageVector, TileTone> = when (s) {
    CheckStatus.Pending -> MikaIcons.clock to TileTone.Neutral
    CheckStatus.Running -> MikaIcons.refresh to TileTone.Accent
    CheckStatus.Pass -> MikaIcons.check to TileTone.Ok
    CheckStatus.Partial -> MikaIcons.exclaim to TileTone.Warn
    CheckStatus.Fail -> MikaIcons.close to TileTone.Bad
    CheckStatus.Skipped -> MikaIcons.more to TileTone.Neutral
}

/** A finished verdict is shown in its tone, the rest plain. */
private fun valueTone(s: CheckStatus) = when (s) {
    // Pending, Running and Skipped fall through to Plain, so only a finished pass, partial or fail
    // verdict is coloured.
    CheckStatus.Pass -> ValueTone.Ok
    CheckStatus.Partial -> ValueTone.Warn
    CheckStatus.Fail -> ValueTone.Bad
    else -> ValueTone.Plain
}
