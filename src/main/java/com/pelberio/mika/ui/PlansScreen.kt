/*
 * Shows the scheduled triggers from TriggerRuntime, split into running and stopped tabs by their
 * enabled flag, and lets the user switch them, run them now, give them a new time or delete them.
 * Every change goes through act, which calls TriggerRuntime, reloads the snapshot and either
 * clears or sets the error line. The action sheet, edit dialog and delete dialog are each open
 * while their nullable state holds a definition, and closing one sets that state back to null.
 * PlanRow builds each row from a definition and its latest window. Times are shown and parsed with
 * the shared FORMATTER in the device's default zone.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.pelberio.mika.R
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.TriggerWindow
import com.pelberio.mika.core.trigger.TriggerWindowState
import com.pelberio.mika.core.trigger.rescheduledTo
import com.pelberio.mika.core.trigger.upcoming
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.i18n.uiLocale
import com.pelberio.mika.task.ExactAlarmGuide
import com.pelberio.mika.task.TriggerRuntime
import com.pelberio.mika.ui.components.ActionSheet
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.SheetAction
import com.pelberio.mika.ui.components.StateCard
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.keepsKeyboard
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle

/** Reminders and automatic checks. */
@Composable
fun PlansScreen(
    context: Context,
    onBack: () -> Unit,
    onOpenConversation: (String) -> Unit,
) {
    BackHandler(onBack = onBack)
    // Read once when first composed and then only by refresh(), so changes made elsewhere show up
    // only after an act call.
    var snapshot by remember { mutableStateOf(TriggerRuntime.snapshot(context)) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each of these three holds the definition its dialog or sheet is open for, and null means
    // that one is closed.
    var editing by remember { mutableStateOf<TriggerDefinition?>(null) }
    var deleting by remember { mutableStateOf<TriggerDefinition?>(null) }
    var actioning by remember { mutableStateOf<TriggerDefinition?>(null) }
    // 0 is the running tab and 1 is the stopped tab; only this value is saveable, so open dialogs
    // and the error are lost when the activity is recreated.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Re-read on resume: the exact alarm permission is granted in the system settings.
    var canExact by remember { mutableStateOf(TriggerRuntime.canScheduleExactly(context)) }

    fun refresh() {
        snapshot = TriggerRuntime.snapshot(context)
    }

    // The refresh and the clearing of the error run only if block returns normally. An exception
    // from block or from the reload becomes the error text, or op_failed when it has no message.
    fun act(block: () -> Unit) {
        runCatching {
            block()
            refresh()
            error = null
        }.exceptionOrNull()?.let { error = it.message ?: tr(R.string.op_failed) }
    }

    // The block also runs on the first resume, so it overwrites the value taken in remember; there
    // is nothing to undo on pause.
    LifecycleResumeEffect(Unit) {
        canExact = TriggerRuntime.canScheduleExactly(context)
        onPauseOrDispose {}
    }

    // Sorted by next run time, earliest first; filter keeps that order in both tabs.
    val sorted = snapshot.triggers.sortedBy { it.nextAtMs }
    val running = sorted.filter { it.enabled }
    val stopped = sorted.filterNot { it.enabled }
    val tabbed = tab == 0

    SubPage(tr(R.string.drawer_plans), onBack) {
        // Opening settings goes through act, so a failure to start the activity shows as the error
        // line; canExact updates when the screen resumes afterwards.
        if (!canExact) {
            StateCard(
                icon = MikaIcons.alarm,
                title = ExactAlarmGuide.TITLE,
                detail = tr(R.string.plans_alarm_body),
                tone = TileTone.Warn,
            ) {
                MikaButton(
                    tr(R.string.turn_on_go),
                    { act { context.startActivity(TriggerRuntime.exactAlarmSettings(context)) } },
                    kind = ButtonKind.Primary,
                    size = ButtonSize.Small,
                )
            }
        }

        // Running / stopped split by the enabled flag.
        SegmentedControl(
            options = listOf(tr(R.string.plans_running_n, running.size), tr(R.string.plans_stopped_n, stopped.size)),
            selectedIndex = tab,
            onSelect = { tab = it },
            testTags = listOf("plans-segment-running", "plans-segment-stopped"),
        )

        // Message of the last failed action.
        error?.let { Text(it, style = MikaType.caption, color = MikaTheme.colors.bad, modifier = Modifier.padding(top = 8.dp)) }

        val tasks = if (tabbed) running else stopped
        if (tasks.isEmpty()) {
            GroupLabel("")
            // With no triggers at all, plans_empty is shown; with, say, two stopped and none
            // running, the running tab shows plans_none_running instead.
            EmptyNote(
                if (sorted.isEmpty()) tr(R.string.plans_empty) else if (tabbed) tr(R.string.plans_none_running) else tr(R.string.plans_none_stopped),
            )
        } else {
            GroupLabel(trPlural(R.plurals.settings_count_tasks, tasks.size))
            GroupCard {
                tasks.forEachIndexed { i, definition ->
                    val window = snapshot.windows.filter { it.triggerId == definition.id }.maxByOrNull { it.dueAtMs }
                    PlanRow(
                        definition = definition,
                        window = window,
                        first = i == 0,
                        onClick = { actioning = definition },
                        onToggle = { on -> act { TriggerRuntime.setEnabled(context, definition.id, on) } },
                    )
                }
            }
        }

        FooterNote(tr(R.string.plans_footer))
    }

    actioning?.let { definition ->
        val name = definition.reminderText ?: definition.goal
        ActionSheet(
            title = name,
            actions = listOf(
                SheetAction(tr(R.string.plans_open_chat), onClick = { onOpenConversation(definition.threadId) }),
                SheetAction(tr(R.string.plans_run_now), onClick = {
                    act { TriggerRuntime.runNow(context, definition.id) }
                }),
                SheetAction(tr(R.string.plans_edit_time), onClick = { editing = definition }),
                SheetAction(tr(R.string.confirm_delete), destructive = true, onClick = { deleting = definition }),
            ),
            onDismiss = { actioning = null },
        )
    }

    editing?.let { definition ->
        var local by remember(definition.id) {
            mutableStateOf(formatPlanTime(definition.nextAtMs))
        }
        // Recomputed on every keystroke and null unless the text fully matches yyyy-MM-dd HH:mm;
        // an hour typed as 9:00 instead of 09:00 fails. A local time that falls in a
        // daylight-saving gap is moved later by the length of the gap.
        val parsed = runCatching {
            LocalDateTime.parse(local, FORMATTER).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrNull()
        MikaDialog(
            onDismissRequest = { editing = null },
            title = { Text(tr(R.string.plans_edit_dialog)) },
            text = {
                KeyboardDismissArea {
                    Column {
                        OutlinedTextField(
                            value = local,
                            onValueChange = { local = it },
                            label = { Text(tr(R.string.plans_time_label)) },
                            modifier = Modifier.keepsKeyboard(),
                            singleLine = true,
                        )
                        // Preview of the next runs at the new time.
                        if (parsed != null && parsed > System.currentTimeMillis()) {
                            Spacer(Modifier.height(8.dp))
                            Text(tr(com.pelberio.mika.R.string.plans_preview), style = MikaType.caption, color = MikaTheme.colors.ink3)
                            // Shows the times that upcoming returns for the definition moved to
                            // the new time, numbered from 1.
                            upcoming(definition.rescheduledTo(parsed), parsed, 3).forEachIndexed { index, at ->
                                Text(
                                    "${index + 1}  ${formatPlanTime(at)}",
                                    style = MikaType.caption,
                                    color = MikaTheme.colors.ink3,
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (parsed != null && parsed > System.currentTimeMillis()) {
                        // The future check is repeated at click time because the clock has moved
                        // on since the preview was drawn. An invalid time leaves the dialog open
                        // and puts the message in the screen's error line.
                        act { TriggerRuntime.reschedule(context, definition.id, parsed) }
                        // Closes even when act failed; the failure then shows as the error line on
                        // the screen.
                        editing = null
                    } else {
                        error = tr(R.string.plans_need_future)
                    }
                }) { Text(tr(R.string.save)) }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text(tr(R.string.cancel)) } },
        )
    }

    deleting?.let { definition ->
        MikaDialog(
            onDismissRequest = { deleting = null },
            title = { Text(tr(R.string.plans_delete_dialog)) },
            text = { Text(definition.goal) },
            confirmButton = {
                TextButton(onClick = {
                    act { TriggerRuntime.remove(context, definition.id) }
                    deleting = null
                }) { Text(tr(R.string.confirm_delete)) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(tr(R.string.cancel)) } },
        )
    }
}

/**
 * One row per trigger: the reminder text or goal as title, the schedule and next run or status as
 * subtitle, the last run as meta and a switch at the end.
 */
@Composable
private fun PlanRow(
    definition: TriggerDefinition,
    window: TriggerWindow?,
    first: Boolean,
    onClick: () -> Unit,
    onToggle: (Boolean) -> Unit,
) {
    val state = window?.state
    // Enabled wins over any window state. A disabled trigger with no window, or whose latest
    // window is Claimed, Dispatched or ActionDispatched, falls to chat_paused.
    val status = when {
        definition.enabled -> tr(R.string.drawer_running)
        state == TriggerWindowState.Delivered -> tr(R.string.plans_done)
        state == TriggerWindowState.Skipped -> tr(R.string.plans_checked)
        state == TriggerWindowState.Failed -> tr(R.string.plans_check_failed)
        state == TriggerWindowState.Unknown -> tr(R.string.plans_result_pending)
        else -> tr(R.string.chat_paused)
    }

    // Schedule text: calendar days with time and zone, an interval, or once.
    val schedule = when {
        definition.calendarTime != null -> {
            // An empty day list means every day. Values 1 to 7 map to Monday to Sunday through
            // DayOfWeek.of and anything else shows as "?".
            val days = if (definition.calendarDays.isEmpty()) {
                tr(com.pelberio.mika.R.string.plans_every_day)
            } else {
                definition.calendarDays.joinToString(
                    tr(com.pelberio.mika.R.string.list_sep),
                ) { day ->
                    if (day in 1..7) DayOfWeek.of(day).getDisplayName(TextStyle.SHORT, uiLocale()) else "?"
                }
            }
            "$days ${definition.calendarTime} (${definition.calendarZone})"
        }
        // Whole minutes, cut down: 90_000 ms gives 1 and anything under 60_000 ms gives 0.
        definition.intervalMs != null -> trPlural(R.plurals.plans_every_minutes, (definition.intervalMs!! / 60_000L).toInt())
        else -> tr(R.string.plans_once)
    }
    // The status text is used only for disabled triggers; enabled ones show the next run time
    // instead.
    val nextLine = when {
        definition.enabled -> tr(R.string.plans_next, schedule, formatPlanTime(definition.nextAtMs))
        else -> "$schedule \u00b7 $status"
    }
    // With a condition goal the schedule line is wrapped into plans_condition.
    val body = definition.conditionGoal?.let { tr(R.string.plans_condition, it, nextLine) } ?: nextLine
    val colors = MikaTheme.colors
    val delivered = state == TriggerWindowState.Delivered
    // A finished one-shot plan cannot be switched back on.
    val canToggle = definition.enabled || definition.intervalMs != null || definition.calendarTime != null || window == null
    val headline = definition.reminderText ?: definition.goal
    // Uses the window's due time, not the time it actually ran.
    val lastRun = window?.let { tr(R.string.plans_last, formatPlanTime(it.dueAtMs), windowLabel(it.state)) }
        ?: tr(R.string.plans_never_run)
    ListRow(
        icon = null,
        title = headline,
        subtitle = body,
        first = first,
        meta = lastRun,
        metaColor = if (delivered) colors.ok else colors.ink3,
        onClick = onClick,
        trailing = {
            MikaSwitch(
                checked = definition.enabled,
                onCheckedChange = onToggle,
                enabled = canToggle,
            )
        },
    )
}

/**
 * Same pattern and zone as the parser in the edit dialog, so the prefilled text parses back to the
 * same minute; seconds and milliseconds are dropped.
 */
private fun formatPlanTime(ms: Long): String =
    FORMATTER.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

/**
 * The when has no else branch, so a new TriggerWindowState value will not compile until it is
 * given a label here.
 */
private fun windowLabel(state: TriggerWindowState): String = when (state) {
    TriggerWindowState.Delivered -> tr(R.string.plans_delivered)
    TriggerWindowState.Skipped -> tr(R.string.plans_unchanged)
    TriggerWindowState.Failed -> tr(R.string.plans_check_failed)
    TriggerWindowState.Unknown -> tr(R.string.plans_result_pending)
    TriggerWindowState.Claimed,
    TriggerWindowState.Dispatched,
    TriggerWindowState.ActionDispatched -> tr(R.string.plans_running_now)
}

/**
 * Shared by formatting and parsing; a DateTimeFormatter is immutable and can be reused across
 * calls.
 */
private val FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
