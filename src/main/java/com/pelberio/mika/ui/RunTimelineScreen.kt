/*
 * Shows one run's timeline. It loads a TimelineUi snapshot from the view model on the IO
 * dispatcher, and while the header says the run is still going it reloads the snapshot about once
 * a second. The snapshot state picks what to draw: nothing while Loading, a note when Expired, and
 * for Ready a lazy list with the header card, the trace section, and then a steps label and one
 * card of step rows when there are steps. The header's export row opens the system "save as"
 * picker, and the chosen Uri is handed to exportAgentLog in a coroutine scoped to this
 * composition. A step with a screenshot id becomes tappable, and its image is loaded on IO only
 * when the row is opened.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.StepItem
import com.pelberio.mika.ui.components.StepState
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 运行时间线：标题 + 汇总，再列步骤卡；带截图的步骤点开才显示截图，平时不占版面。

private const val LIVE_REFRESH_MS = 1_000L   // 进行中运行的轮询间隔

/**
 * 运行时间线。进行中的运行每秒轮询一次，轮询协程随 Composable 离开组合自动取消。
 */
@Composable
fun RunTimelineScreen(
    vm: RunTimelineViewModel,
    onBack: () -> Unit,
) {
    // System back goes to the same onBack callback as the top bar's navigation icon.
    BackHandler(onBack = onBack)
    // The producer is keyed on vm, so passing a different view model restarts the loop. Each
    // snapshot is published before the running check, so the last non-running snapshot is still
    // shown. A refresh starts 1000 ms after the previous load finishes, so the real period is one
    // second plus the load time.
    val ui by produceState<TimelineUi>(TimelineUi.Loading, vm) {
        var next = withContext(Dispatchers.IO) { vm.loadUi() }
        while (true) {
            value = next
            // The as? cast gives null for Loading and Expired, and a null header also fails the
            // `!= true` test, so polling stops in every case except a Ready header with running
            // set to true.
            if ((next as? TimelineUi.Ready)?.header?.running != true) break
            delay(LIVE_REFRESH_MS)
            next = withContext(Dispatchers.IO) { vm.loadUi() }
        }
    }
    // The navigation-bar inset is added to the list's bottom padding so the last card can scroll
    // clear of the system bar.
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // 日志另存为 ndjson：走系统「存储为」，拿到 Uri 后在协程里写出。
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The picker returns a null Uri when the user cancels, and then nothing is written. The export
    // coroutine runs in rememberCoroutineScope, so it is cancelled if the screen leaves the
    // composition.
    val exportLog = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/x-ndjson"),
    ) { uri -> if (uri != null) scope.launch { exportAgentLog(ctx, vm, uri) } }
    PageBackground {
        Column(Modifier.fillMaxSize()) {
            TopBar(
                stringResource(R.string.timeline_title),
                navIcon = MikaIcons.back,
                onNav = onBack,
                navDescription = stringResource(R.string.back),
            )
            when (val state = ui) {
                // While the first load is in flight, only the top bar is drawn.
                TimelineUi.Loading -> Unit
                TimelineUi.Expired -> EmptyNote(TimelineUi.EXPIRED_TEXT, Modifier.padding(top = 80.dp))
                is TimelineUi.Ready -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = 16.dp, top = 8.dp, end = 16.dp, bottom = navBottom + 16.dp,
                    ),
                ) {
                    // Fixed item keys keep each section's item identity stable across the
                    // once-a-second snapshot replacements.
                    item(key = "header") {
                        state.header?.let { h ->
                            HeaderGroup(h, onExport = { exportLog.launch(vm.exportFileName(ctx)) })
                        }
                    }
                    // The trace section is added for every Ready state, even one with no steps.
                    item(key = "trace") { TraceSection(vm) }
                    // 无任何步骤时连带"时间线"小标题一起省略，避免只剩孤零零一个标签。
                    if (state.steps.isNotEmpty()) {
                        item(key = "label") { StepsLabel(state) }
                        item(key = "steps") {
                            GroupCard {
                                // The first and last flags are passed through to StepItem. With a
                                // single step, both flags are true.
                                state.steps.forEachIndexed { i, step ->
                                    TimelineRow(step, i == 0, i == state.steps.lastIndex, vm)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 标题、验收标准与运行汇总。 */
@Composable
private fun HeaderGroup(h: TimelineHeader, onExport: () -> Unit) {
    val colors = MikaTheme.colors
    // 展开「更多」时才显示模型调用、记忆用量与计时说明。
    var more by rememberSaveable { mutableStateOf(false) }
    GroupCard {
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 12.dp)) {
            Text(h.goal, color = colors.ink, style = MikaType.title)
            if (h.criteria.isNotEmpty()) {
                Text(
                    stringResource(R.string.timeline_criteria),
                    color = colors.ink3,
                    style = MikaType.label,
                    modifier = Modifier.padding(top = 10.dp),
                )
                h.criteria.forEachIndexed { i, c ->
                    Text(
                        if (h.criteria.size > 1) "${i + 1}. $c" else c,
                        color = colors.ink2,
                        style = MikaType.caption,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
        }

        h.metrics?.let { RunMetricsSummary(it) }
        // The step-limit row appears only when the header carries a limit.
        h.stepLimit?.let { limit -> ListRow(null, title = stringResource(R.string.timeline_step_limit)) { stepLimitValue(h, limit) } }
        // The outcome row is always shown; a running header gets the running placeholder instead
        // of outcomeValue.
        if (h.running) ListRow(null, title = stringResource(R.string.timeline_outcome)) { runningOutcome() }
        else ListRow(null, title = stringResource(R.string.timeline_outcome)) { outcomeValue(h) }
        // The check row is hidden when the verdict text equals the localized "none" string, so the
        // verdict must be produced with that same resource text for the row to be hidden.
        if (h.verdict != stringResource(R.string.verify_none)) ListRow(null, title = stringResource(R.string.timeline_check)) { checkValue(h) }
        // 有确定性汇总时不再单列时长行。
        if (h.metrics == null) h.duration?.let { d -> ListRow(null, title = stringResource(R.string.timeline_duration)) { durationValue(d) } }
        ListRow(null, title = stringResource(R.string.timeline_export), subtitle = stringResource(R.string.timeline_export_hint), onClick = onExport) { exportIcon() }
        val moreLabel = stringResource(R.string.timeline_more)
        // Tapping the row flips "more", which toggles the block below it.
        ListRow(null, title = moreLabel, onClick = { more = !more }) { moreValue(expanded = more) }
        if (more) {
            ListRow(null, title = stringResource(R.string.timeline_model_calls)) { modelCallsValue(h) }
            if (h.usedMemory.isNotEmpty()) {
                // 用到的记忆条目逐行列在该行下方。
                ListRow(null, title = stringResource(R.string.timeline_memory_used)) { memoryUsedValue(h) }
                // Each used memory entry is listed as its own bullet line under the memory-used
                // row.
                Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp)) {
                    h.usedMemory.forEach { m ->
                        Text("· $m", color = colors.ink2, style = MikaType.hint, modifier = Modifier.padding(top = 3.dp))
                    }
                }
            }
            Text(
                stringResource(R.string.timeline_timing_note),
                color = colors.ink3,
                style = MikaType.hint,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 12.dp),
            )
        }
    }
}

/**
 * 一步：步号、摘要与结果，下面是耗时、模型说明、动作列表与标签 chip；带截图的步骤可点开内联预览。
 */
@Composable
private fun TimelineRow(s: TimelineStep, isFirst: Boolean, isLast: Boolean, vm: RunTimelineViewModel) {
    val colors = MikaTheme.colors
    // The open state is keyed on the step number, so a slot that is reused for a different step
    // starts closed.
    var open by rememberSaveable(s.step) { mutableStateOf(false) }
    val hasShot = s.screenshotId != null
    // A step counts as failed only when its result text starts with the localized error prefix. A
    // null result counts as done.
    val declined = s.result != null && s.result.startsWith(stringResource(R.string.result_error_prefix))
    val state = if (declined) StepState.Failed else StepState.Done
    // Only rows that have a screenshot respond to taps. Other rows get an empty Modifier.
    val tap = if (hasShot) Modifier.clickable { open = !open } else Modifier
    StepItem(state, isFirst, isLast, tap, verticalPadding = 20.dp) {
        Column(Modifier.fillMaxWidth().padding(top = 11.dp, end = 16.dp, bottom = 11.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(stringResource(R.string.step_number, s.step), color = colors.ink3, style = MikaType.label)
                // 有动作列表时摘要留空，由下方逐行列出。
                val summary = if (s.activities.isEmpty()) listOfNotNull(s.tool, s.detail).joinToString(" · ") else ""
                Text(
                    summary,
                    color = colors.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MikaType.body,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
                s.result?.let { r ->
                    Text(
                        r,
                        color = when {
                            declined -> colors.bad
                            // The error check comes first, so a failed result is always shown in
                            // the bad colour. Only an exact match with the "effective" text gets
                            // the ok colour, and any other result is grey.
                            r == stringResource(R.string.result_effective) -> colors.ok
                            else -> colors.ink3
                        },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MikaType.caption,
                        modifier = Modifier.padding(start = 8.dp).widthIn(max = 120.dp),
                    )
                }
            }
            // 该步耗时。
            Text(
                RunTimelineViewModel.timingLabel(s.timing),
                color = colors.ink3,
                style = MikaType.hint,
                modifier = Modifier.padding(top = 2.dp),
            )
            // 模型的说明文字。
            if (s.said.isNotEmpty()) Text(s.said, color = colors.ink2, style = MikaType.caption, modifier = Modifier.padding(top = 3.dp))
            // 每个动作一行：动词 · 目标 · 效果；重复多次的折成次数。
            s.activities.forEach { a ->
                val verb = if (a.count > 1) trPlural(R.plurals.timeline_viewed_times, a.count) else a.label
                // When an activity repeats, the plural "times" text replaces its label as the
                // verb.
                val eff = ChatCopy.effectLabel(a.effect)
                val target = a.target?.takeIf { it.isNotBlank() }
                // A blank target and a blank effect label are both dropped before joining. For
                // example, verb V with target " " and effect label "" yields just "V".
                val line = listOfNotNull(verb, target, eff.takeIf { it.isNotBlank() }).joinToString(" · ")
                Text(line, color = colors.ink2, style = MikaType.caption, modifier = Modifier.padding(top = 3.dp))
            }
            // 步骤标签。
            if (s.tags.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.padding(top = 6.dp),
                ) {
                    // FlowRow wraps chips onto new lines when they exceed the row width.
                    s.tags.forEach { TagChip(it) }
                }
            }
            if (hasShot) {
                Text(
                    if (open) stringResource(R.string.timeline_hide_screen) else stringResource(R.string.timeline_show_screen),
                    color = colors.accent,
                    style = MikaType.label,
                    modifier = Modifier.padding(top = 6.dp),
                )
                // hasShot was derived from the same screenshotId being non-null. Shot is composed
                // only while the row is open, so the image is not read until the user expands it.
                if (open) Shot(vm, s.screenshotId!!, s.step)
            }
        }
    }
}

/** 步骤标签 chip：按 tone 取软底色与前景色。 */
@Composable
private fun TagChip(tag: Tag) {
    val colors = MikaTheme.colors
    // The when is used as an expression over TagTone, so every tone needs a branch here.
    val (bg, fg) = when (tag.tone) {
        TagTone.Ok -> colors.okSoft to colors.ok
        TagTone.Warn -> colors.warnSoft to colors.warn
        TagTone.Bad -> colors.badSoft to colors.bad
        TagTone.Neutral -> colors.fill to colors.ink2
        TagTone.Accent -> colors.accentSoft to colors.accent
    }
    Text(
        tag.text,
        color = fg,
        fontWeight = FontWeight.SemiBold,
        style = MikaType.hint,
        modifier = Modifier.background(bg, RoundedCornerShape(percent = 50)).padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** 内联截图预览：在 IO 线程按 id 读取截图，读不到即不显示。 */
@Composable
private fun Shot(vm: RunTimelineViewModel, screenshotId: Int, stepNumber: Int) {
    // The value starts as null and reloads whenever screenshotId changes.
    val bmp by produceState<ImageBitmap?>(null, screenshotId) {
        value = withContext(Dispatchers.IO) { vm.shotBitmap(screenshotId) }
    }
    // Until the bitmap arrives, or if loading returns null, the composable returns early and takes
    // no space.
    val b = bmp ?: return
    val shape = RoundedCornerShape(12.dp)
    Image(
        bitmap = b,
        contentDescription = stringResource(R.string.timeline_step_screen, stepNumber),
        contentScale = ContentScale.FillWidth,
        modifier = Modifier.padding(top = 8.dp).widthIn(max = 220.dp).clip(shape).background(MikaTheme.colors.fill, shape),
    )
}
