package com.pelberio.mika.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.core.verify.Criteria
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** What the run timeline shows: still loading, a run whose record is gone, or its header and steps. */
sealed interface TimelineUi {
    data object Loading : TimelineUi
    data object Expired : TimelineUi
    data class Ready(val header: TimelineHeader?, val steps: List<TimelineStep>) : TimelineUi

    companion object {
        val EXPIRED_TEXT: String get() = tr(R.string.timeline_expired)
    }
}

/** The run's goal, what its check asked, its totals and how it ended. */
data class TimelineHeader(
    val goal: String,
    val criteria: List<String>,
    val metrics: RunMetrics?,
    val stepLimit: Int?,
    val stepsUsed: Int,
    val running: Boolean,
    val outcome: String,
    val verdict: String,
    val duration: String?,
    val usedMemory: List<String>,
    val modelCalls: Int,
)

/** One decision step: the tool the model chose, what came of it, how long it took and its screen. */
data class TimelineStep(
    val step: Int,
    val tool: String?,
    val detail: String?,
    val result: String?,
    val timing: Long?,
    val said: String,
    val activities: List<TimelineActivity>,
    val tags: List<Tag>,
    val screenshotId: Int?,
)

/** Reads one recorded run back as a timeline; [usedMemory] turns memory ids into their texts. */
class RunTimelineViewModel(
    private val runStore: RunStore,
    val runId: String,
    private val usedMemory: (List<String>) -> List<String>,
    private val isRunning: (String) -> Boolean,
) {
    fun loadUi(): TimelineUi {
        // Pruned runs have no summary left.
        val summary = runStore.summary(runId) ?: return TimelineUi.Expired
        val events = runStore.events(runId)
        val replies = events.filterIsInstance<RunEvent.ModelReply>()
        val results = events.filterIsInstance<RunEvent.ToolResult>().filter { it.source == "model" }
        val steps = replies.filter { it.tool != null || it.text.isNotBlank() }.map { r ->
            val result = results.lastOrNull { it.step == r.step }
            TimelineStep(
                step = r.step,
                tool = r.tool,
                detail = r.toolArgs?.let { RunEvent.clip(it).take(DETAIL_MAX) },
                result = result?.let { if (succeeded(it.resultJson)) tr(R.string.result_effective) else tr(R.string.result_error_prefix) },
                timing = (r.latencyMs ?: 0) + (result?.durationMs ?: 0),
                said = r.text,
                activities = activitiesOf(events, r.step),
                tags = emptyList(),
                screenshotId = events.filterIsInstance<RunEvent.Media>().lastOrNull { it.step == r.step }?.id,
            )
        }
        val running = isRunning(runId)
        val ended = events.filterIsInstance<RunEvent.TaskEnded>().lastOrNull()
        val stepsUsed = replies.maxOfOrNull { it.step } ?: 0
        val verifier = events.filterIsInstance<RunEvent.Verifier>().lastOrNull()
        val header = TimelineHeader(
            goal = summary.goal,
            // What the check held the answer to; a run that was never checked lists none.
            criteria = if (verifier == null) emptyList()
                else Criteria.of(summary.goal, events.any { it is RunEvent.ActionTarget && it.wrote }),
            metrics = runStore.metrics.byIds(setOf(runId))[runId],
            stepLimit = stepsUsed.takeIf { ended?.kind == "StepLimit" },
            stepsUsed = stepsUsed,
            running = running,
            outcome = when {
                ended == null -> summary.outcome ?: tr(R.string.task_interrupted)
                ended.kind == null -> tr(R.string.outcome_succeeded)
                else -> ended.outcome
            },
            verdict = verifier?.let { "${it.verdict}: ${it.detail}".trimEnd(':', ' ') } ?: tr(R.string.verify_none),
            duration = summary.endedAtMs?.let { timingLabel(it - summary.startedAtMs) },
            usedMemory = usedMemory(memoryIds(results)),
            modelCalls = events.filterIsInstance<RunEvent.ModelCalls>().lastOrNull()?.calls ?: replies.size,
        )
        return TimelineUi.Ready(header, steps)
    }

    /** The agent log's suggested file name. */
    fun exportFileName(ctx: Context): String = "mika-usage-$runId.jsonl"

    fun shotBitmap(id: Int): ImageBitmap? =
        runStore.screen(runId, id)?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }

    /** The run's usage log, as the export writes it. */
    internal fun agentLog(): String = runStore.usageLog(runId)

    private fun succeeded(resultJson: String): Boolean =
        runCatching { (Json.parseToJsonElement(resultJson) as? JsonObject)?.get("ok")?.let { (it as JsonPrimitive).booleanOrNull } }
            .getOrNull() != false

    /** Activities of one step, repeats of the same line folded into a count. */
    private fun activitiesOf(events: List<RunEvent>, step: Int): List<TimelineActivity> =
        events.filterIsInstance<RunEvent.Activity>().filter { it.step == step }
            .groupBy { listOf(it.kind, it.label, it.target, it.effect) }
            .map { (_, same) -> same.first().let { TimelineActivity(it.kind, it.label, it.target, it.effect, same.size) } }

    /** Ids of the memories the run's memory_search calls found. */
    private fun memoryIds(results: List<RunEvent.ToolResult>): List<String> =
        results.filter { it.tool == "memory_search" }.flatMap { r ->
            runCatching {
                ((Json.parseToJsonElement(r.resultJson) as JsonObject)["matches"] as JsonArray)
                    .mapNotNull { ((it as JsonObject)["id"] as? JsonPrimitive)?.contentOrNull }
            }.getOrDefault(emptyList())
        }.distinct()

    companion object {
        private const val DETAIL_MAX = 120

        fun timingLabel(timing: Long?): String =
            if (timing == null) "" else String.format(Locale.US, "%.1f s", timing / 1000.0)
    }
}

/** Writes the run's agent log to [uri]; a failed write is told with a toast. */
suspend fun exportAgentLog(ctx: Context, vm: RunTimelineViewModel, uri: Uri) {
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            ctx.contentResolver.openOutputStream(uri)!!.use { it.write(vm.agentLog().toByteArray()) }
        }.isSuccess
    }
    if (!ok) Toast.makeText(ctx, R.string.timeline_export_failed, Toast.LENGTH_SHORT).show()
}

/** The "N steps in all" label over the step list. */
@Composable
fun StepsLabel(state: TimelineUi.Ready) = GroupLabel(text = trPlural(R.plurals.timeline_total_steps, state.steps.size))

/** The run's trace, below the header. */
@Composable
fun TraceSection(vm: RunTimelineViewModel) = RunTraceSection(vm.runId)

@Composable
fun RowScope.stepLimitValue(h: TimelineHeader, limit: Int) =
    RowValue(stringResource(R.string.timeline_step_limit_value, h.stepsUsed, limit))

@Composable
fun RowScope.runningOutcome() = RowValue(stringResource(R.string.task_running), ValueTone.Link)

@Composable
fun RowScope.outcomeValue(h: TimelineHeader) = RowValue(
    text = h.outcome,
    tone = if (h.outcome == stringResource(R.string.outcome_succeeded)) ValueTone.Ok else ValueTone.Plain,
)

@Composable
fun RowScope.checkValue(h: TimelineHeader) = RowValue(h.verdict)

@Composable
fun RowScope.durationValue(d: String) = RowValue(d)

@Composable
fun RowScope.exportIcon() = RowChevron()

@Composable
fun RowScope.moreValue(expanded: Boolean) {
    RowValue(stringResource(if (expanded) R.string.collapse else R.string.expand))
    RowChevron()
}

@Composable
fun RowScope.modelCallsValue(h: TimelineHeader) = RowValue(trPlural(R.plurals.times, h.modelCalls))

@Composable
fun RowScope.memoryUsedValue(h: TimelineHeader) = RowValue(trPlural(R.plurals.items, h.usedMemory.size))
