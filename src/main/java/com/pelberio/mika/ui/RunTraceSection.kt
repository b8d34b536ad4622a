/*
 * Compose UI that shows a run's stored trace, lets the user page through captured bodies, exports
 * the trace and edits trace settings. RunTraceSection loads the archive and its rows off the main
 * thread and, while the store reports the run as recording, reloads them once a second before
 * handing them to TraceDetails. TraceDetails treats the first row as the overall summary and
 * renders each later row as a TraceEntryRow, which loads body pages only once it is opened.
 * TraceExportControls writes the archive to a user-picked document and reports the outcome.
 * TraceSettingsRows reads and writes the store's enabled flag and storage limit.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.core.trace.TraceArchive
import com.pelberio.mika.core.trace.TraceRow
import com.pelberio.mika.core.trace.TraceStore
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CancellationException

// Refresh interval while the run is still recording.
private const val TRACE_REFRESH_MS = 1_000L

@Composable
fun RunTraceSection(runId: String) {
    val context = LocalContext.current
    // The application context must be a MikaApp, because the trace store is reached through it.
    val store = (context.applicationContext as MikaApp).detailedTraces.store
    // Load off the main thread, and keep reloading while the run is still recording.
    val segments = produceState<Pair<TraceArchive, List<TraceRow>>?>(
        initialValue = null,
        key1 = runId,
    ) {
        // Holds the last archive that loaded, so each later read can be given the archive from the
        // previous pass.
        var previous: TraceArchive? = null
        do {
            // Recording is checked before the load, so that once recording is seen as over, one
            // more load still runs before the loop ends.
            val active = store.recording(runId)
            val loaded = withContext(Dispatchers.IO) { loadTraceArchive(store, runId, previous) }
            // A read that returns null keeps the last shown archive instead of clearing it.
            if (loaded != null) {
                previous = loaded.first
                value = loaded
            }
            if (!active) break
            delay(TRACE_REFRESH_MS)
        } while (true)
    }.value
    // Nothing is drawn until the first load succeeds.
    val (archive, all) = segments ?: return
    TraceDetails(archive, all)
}

@Composable
private fun TraceDetails(archive: TraceArchive, all: List<TraceRow>) {
    // The first row is the whole-run summary; with no rows it is null, the subtitle reads partial,
    // and the card cannot expand.
    val overall = all.firstOrNull()
    // Keyed by run id, so the open state starts closed for each run.
    var traceOpen by rememberSaveable(archive.runId) { mutableStateOf(false) }
    GroupCard {
        ListRow(
            icon = MikaIcons.code,
            title = stringResource(R.string.trace_title),
            subtitle = stringResource(
                if (overall == null || overall.status == "partial") R.string.trace_partial
                else R.string.trace_recorded,
            ),
            onClick = { traceOpen = !traceOpen },
            showChevron = true,
            trailing = { RowChevron() },
        )
        // Leaves only the card lambda, which hides the entries, export controls and send row while
        // the card is closed.
        if (!traceOpen || overall == null) return@GroupCard
        // Rows with no uncached count rank as -1. The search covers the summary row too, so if it
        // holds the highest count (say 900 against entries of 400 and 300), no entry is marked.
        val largest = all.maxByOrNull { it.uncached ?: -1L }
        all.drop(1).forEach { row ->
            key(row.id) { TraceEntryRow(archive, row, row == largest && row.uncached != null) }
        }
        TraceExportControls(archive)
        TraceSendRow(archive)
    }
}

@Composable
private fun TraceEntryRow(archive: TraceArchive, row: TraceRow, largest: Boolean) {
    var open by rememberSaveable(row.id) { mutableStateOf(false) }
    val unknown = stringResource(R.string.trace_unknown)
    // Attempt rows get a title with the attempt number; the other rows use the tool title. A
    // missing step shows as 0.
    val title = row.attempt?.let {
        stringResource(R.string.trace_attempt, row.step ?: 0L, it, row.name)
    } ?: stringResource(R.string.trace_tool, row.step ?: 0L, row.name)
    // Builds the status label and duration, then adds token counts for attempt rows and one extra
    // line for each optional field that is present.
    val summary = buildString {
        append(
            stringResource(
                when (row.status) {
                    "ok" -> R.string.trace_ok
                    "error" -> R.string.trace_error
                    "cancelled" -> R.string.trace_cancelled
                    else -> R.string.trace_partial
                },
            ),
        )
        append(" · ")
        append(row.durationMs)
        append(" ms")
        if (row.attempt != null) {
            appendLine()
            append(
                stringResource(
                    R.string.trace_counts,
                    row.input?.toString() ?: unknown,
                    row.cached?.toString() ?: unknown,
                    row.uncached?.toString() ?: unknown,
                    row.output?.toString() ?: unknown,
                ),
            )
        }
        // The largest marker goes on the end of the last line written so far: the counts line for
        // attempts, the status line for other rows.
        if (largest) append(" · ").append(stringResource(R.string.trace_largest))
        row.difference?.let { append('\n').append(stringResource(R.string.trace_diff, it)) }
        row.contextChange?.let { append('\n').append(it) }
        row.toolCallId?.let { append('\n').append(it) }
        // Only attempt rows warn that no body was captured.
        if (row.attempt != null && !row.captured) {
            append('\n').append(stringResource(R.string.trace_no_body))
        }
    }
    // onClick is null unless the body was captured, so only captured rows toggle their body view.
    ListRow(
        icon = null,
        title = title,
        subtitle = summary,
        onClick = { open = !open }.takeIf { row.captured },
        trailing = { if (row.captured) RowChevron() },
    )
    if (!open) return
    // The page index is saved per row id and survives closing and reopening the row within the
    // same saved state.
    var page by rememberSaveable(row.id) { mutableIntStateOf(0) }
    // The page number is a key, so changing it starts a new load, and the body is hidden while
    // that load runs or when no page comes back.
    val pageData = produceState<TraceArchive.Page?>(initialValue = null, archive, row.id, page) {
        value = withContext(Dispatchers.IO) { loadTracePage(archive, row, page) }
    }.value ?: return
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SelectionContainer {
            // An empty page shows the unknown label instead of blank space.
            Text(pageData.text.ifEmpty { unknown }, style = MikaType.hint)
        }
        // The pager shows only when there is a page before or after this one.
        if (page > 0 || pageData.hasMore) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton(onClick = { page -= 1 }, enabled = page > 0) { Text("<") }
                // Pages are counted from zero inside the code and shown counting from one.
                Text(text = (page + 1).toString())
                TextButton(onClick = { page += 1 }, enabled = pageData.hasMore) { Text(">") }
            }
        }
    }
}

@Composable
private fun TraceExportControls(archive: TraceArchive) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var includeBodies by rememberSaveable(archive.runId) { mutableStateOf(false) }
    // Holds the string resource id of the last save outcome; 0 means no save has finished yet.
    var saved by rememberSaveable(archive.runId) { mutableIntStateOf(0) }
    // Used when bodies are included: saves with includeBody set to true, as a zip.
    val zipSaver = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                saved = saveTrace(archive, true) { context.contentResolver.openOutputStream(uri, "w") }
            }
        }
    }
    // Used when bodies are left out: saves without them, as protobuf.
    val protoSaver = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/x-protobuf"),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                saved = saveTrace(archive, false) { context.contentResolver.openOutputStream(uri, "w") }
            }
        }
    }
    ListRow(
        icon = null,
        title = stringResource(R.string.trace_attach),
        subtitle = stringResource(R.string.trace_attach_hint),
        onClick = { includeBodies = !includeBodies },
        trailing = { MikaSwitch(includeBodies, null) },
    )
    ListRow(
        icon = MikaIcons.doc,
        title = stringResource(R.string.trace_save),
        onClick = {
            if (includeBodies) {
                // The file name only proposes a default; the user picks the final place in the
                // picker.
                zipSaver.launch("mika-trace-${archive.runId}.zip")
            } else {
                protoSaver.launch("mika-trace-${archive.runId}.pb")
            }
        },
        trailing = { RowChevron() },
    )
    // Shows either the saved or the failed message once any save has finished.
    if (saved != 0) {
        Text(
            text = stringResource(saved),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            style = MikaType.hint,
        )
    }
}

/**
 * Writes the archive on the IO dispatcher and returns a string resource id instead of throwing. A
 * null stream counts as a failure. Cancellation is rethrown so that the coroutine still stops, and
 * use closes the stream even when the save throws.
 */
private suspend fun saveTrace(
    archive: TraceArchive,
    includeBody: Boolean,
    open: () -> OutputStream?,
): Int =
    withContext(Dispatchers.IO) {
        try {
            val stream = open() ?: throw IOException("No destination")
            stream.use { archive.save(it, includeBody) }
            R.string.trace_saved
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            R.string.trace_failed
        }
    }

@Composable
fun TraceSettingsRows() {
    val context = LocalContext.current
    val store = (context.applicationContext as MikaApp).detailedTraces
    // The lifecycle scope is used so the limit write is not cancelled when the dialog leaves
    // composition.
    val scope = (LocalLifecycleOwner.current).lifecycleScope
    // Plain remember reads the store again when the screen is rebuilt, instead of keeping a saved
    // copy.
    var traceEnabled by remember { mutableStateOf(store.enabled) }
    var limitMiB by remember { mutableIntStateOf(store.limitMiB) }
    var limitEditing by rememberSaveable { mutableStateOf(false) }

    // Shows the setting as the store keeps it, which may differ from the request.
    fun onTrace(enabled: Boolean) {
        store.enabled = enabled
        // Reading the flag back means the switch shows the value the store kept, even if the store
        // declined the request.
        traceEnabled = store.enabled
    }

    ListRow(
        icon = null,
        title = stringResource(R.string.trace_switch),
        subtitle = stringResource(R.string.trace_switch_detail),
        onClick = { onTrace(!traceEnabled) },
        showChevron = true,
        trailing = {
            MikaSwitch(
                checked = traceEnabled,
                onCheckedChange = ::onTrace,
                modifier = Modifier.testTag("dev-trace"),
            )
        },
    )
    ListRow(
        icon = null,
        title = stringResource(R.string.trace_storage_limit),
        subtitle = stringResource(R.string.trace_storage_hint),
        onClick = { limitEditing = true },
        trailing = { Text(limitMiB.toString()) },
    )
    if (limitEditing) {
        // Forgotten when the dialog closes, so each time it opens it starts from the current
        // limit.
        var candidate by rememberSaveable { mutableStateOf(limitMiB.toString()) }
        // Only positive integers are accepted: "64" gives 64, while "0", "-5" and "abc" give null,
        // which disables OK.
        val value = candidate.toIntOrNull()?.takeIf { it > 0 }
        // OK stores the new limit and closes; dismissing or Cancel closes without changing the
        // limit.
        MikaDialog(
            onDismissRequest = { limitEditing = false },
            title = {},
            text = {
                OutlinedTextField(
                    value = candidate,
                    onValueChange = { candidate = it },
                    label = { Text(stringResource(R.string.trace_storage_limit)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (value != null) scope.launch { store.limitMiB = value; limitMiB = value }
                        limitEditing = false
                    },
                    enabled = value != null,
                ) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { limitEditing = false }) { Text("Cancel") } },
        )
    }
}

// Reads the stored trace of a run; previous is the archive loaded on the last pass, if any.
private fun loadTraceArchive(
    store: TraceStore,
    runId: String,
    previous: TraceArchive?,
): Pair<TraceArchive, List<TraceRow>>? =
    store.read(runId, previous)?.let { archive -> archive to archive.rows() }

/**
 * Page n starts at offset n times 3,000, so page 2 reads from offset 6,000.
 */
private fun loadTracePage(archive: TraceArchive, row: TraceRow, page: Int): TraceArchive.Page? =
    archive.bodyPage(row.id, page * 3_000)
