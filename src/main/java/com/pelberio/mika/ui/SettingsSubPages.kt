/*
 * Settings sub-pages built as Compose screens, each wrapping its rows in PageScaffold with a back
 * callback and keeping no settings of its own: current values come in as parameters and changes go
 * out through callbacks. Confirmation dialogs (unpair, clear routes) and the step-limit picker are
 * driven by a remembered boolean MutableState created in the screen. The state object itself is
 * handed to the row content, so a row can open the dialog while the screen draws it. Label helpers
 * map enum values to string resources with exhaustive when expressions, so a new enum value must
 * be mapped before the code compiles.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.settings.ChannelRow
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.settings.ThemeMode
import com.pelberio.mika.settings.notificationOverview
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

/** Fixed step-limit presets. */
internal val STEP_LIMIT_PRESETS = listOf(30, 60, 120, 240)

/** Settings → "Phone ops": prerequisite check, repair, and a confirmed unpair. */
@Composable
fun PhoneOpsScreen(
    status: SystemStatus,
    androidRelease: String,
    onProblem: (Problem) -> Unit,
    onRepair: () -> Unit,
    onUnpair: () -> Unit,
    onBack: () -> Unit,
) {
    // Recomputed from the current status on every recomposition rather than remembered, so the
    // rows always reflect the latest status.
    val check = Prerequisites.check(status, true)
    // The MutableState object, not its value, goes to the content, so a row there and the dialog
    // below share one flag.
    val confirmUnpairState = remember { mutableStateOf(false) }
    var confirmUnpair by confirmUnpairState
    PageScaffold(stringResource(R.string.settings_phone_ops), onBack) {
        PhoneOpsScreenContent(status = status, check = check, onProblem = onProblem, androidRelease = androidRelease, onRepair = onRepair, confirmUnpair = confirmUnpairState)
    }
    // Drawn after the scaffold, outside its content; confirm clears the flag before calling
    // onUnpair, while dismiss and cancel only clear it.
    if (confirmUnpair) {
        MikaDialog(
            onDismissRequest = { confirmUnpair = false },
            title = { Text(stringResource(R.string.settings_unpair_title)) },
            text = { Text(stringResource(R.string.settings_unpair_message)) },
            confirmButton = { TextButton(onClick = { confirmUnpair = false; onUnpair() }) { Text(stringResource(R.string.settings_unpair)) } },
            dismissButton = { TextButton(onClick = { confirmUnpair = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}

/** Settings → "Notifications": overview, task-notification channels and a footer. */
@Composable
fun NotificationsScreen(status: SystemStatus, onFix: (Fix) -> Unit, onBack: () -> Unit) {
    // Computed once per recomposition and shared by the app row and the channel card, so both show
    // the same snapshot of status.
    val overview = notificationOverview(status)
    PageScaffold(StatusCopy.NOTIFICATIONS, onBack) {
        GroupCard { NotificationsAppRow(overview = overview, onFix = onFix) }
        GroupLabel(stringResource(R.string.settings_task_notifs))
        // NotificationsChannelsContent returns a lambda, which is invoked here with the GroupCard
        // receiver (this) to place its rows inside the card.
        GroupCard { NotificationsChannelsContent(overview = overview, onFix = onFix)(this) }
        FooterNote(StatusCopy.NOTIF_FOOTER)
    }
}

/** One notification-channel row; tapping it requests [fix]. */
@Composable
internal fun ChannelRowItem(
    title: String,
    subtitle: String,
    row: ChannelRow,
    fix: Fix,
    onFix: (Fix) -> Unit,
    divider: Boolean = false,
) {
    // The pair gives the trailing text and its tone for this channel's level.
    val (valueText, valueTone) = StatusCopy.channelLevelValue(row)
    // The tile turns to the warning tone only when row.warn is set; the trailing value keeps its
    // own tone from channelLevelValue either way.
    ListRow(
        MikaIcons.bell,
        title,
        subtitle,
        divider,
        tone = if (row.warn) TileTone.Warn else TileTone.Neutral,
        onClick = { onFix(fix) },
        trailing = {
            RowValue(valueText, valueTone)
            RowChevron()
        },
    )
}

/** Settings → "During work" (work): autonomous mode, keep-screen-on, mute-target, parallel cap, step limit, pace, self-config. */
@Composable
fun DuringWorkScreen(
    keepScreenOn: Boolean,
    onKeepScreenOn: (Boolean) -> Unit,
    muteTarget: Boolean,
    onMuteTarget: (Boolean) -> Unit,
    parallel: ParallelSetting?,
    onParallelMax: (Int) -> Unit,
    onBack: () -> Unit,
    autonomous: Boolean = false,
    onAutonomous: (Boolean) -> Unit = {},
    pace: OperatingPace = OperatingPace.DEFAULT,
    onOperatingPace: (OperatingPace) -> Unit = {},
    selfConfig: Boolean = false,
    onSelfConfig: (Boolean) -> Unit = {},
    stepLimit: Int? = null,
    onStepLimit: (Int?) -> Unit = {},
) {
    // Both states live at screen level, so text typed into the custom field is kept when the
    // dialog is closed and opened again; nothing here clears it on pick or dismiss.
    val editingLimitState = remember { mutableStateOf(false) }
    var editingLimit by editingLimitState
    val customLimitState = remember { mutableStateOf("") }
    var customLimit by customLimitState
    PageScaffold(stringResource(R.string.settings_during_work), onBack) {
        GroupLabel(AutonomyCopy.GROUP)
        GroupCard { DuringWorkAutonomyRow(onAutonomous = onAutonomous, autonomous = autonomous)(this) }
        GroupCard {
            // The two states are passed as delegates so a row inside can set editingLimit and open
            // the picker below.
            DuringWorkRows(onKeepScreenOn = onKeepScreenOn, keepScreenOn = keepScreenOn, onMuteTarget = onMuteTarget, muteTarget = muteTarget, stepLimit = stepLimit, parallel = parallel, customLimitDelegate = customLimitState, editingLimitDelegate = editingLimitState, onParallelMax = onParallelMax)(this)
        }
        if (editingLimit) {
            // The custom field keeps only digits and at most three of them, e.g. "12a45" becomes
            // "124"; picking reports the value through onStepLimit and closes, while dismissing
            // closes without reporting anything.
            StepLimitDialog(current = stepLimit, custom = customLimit, onCustom = { customLimit = it.filter { c -> c.isDigit() }.take(3) }, onPick = { onStepLimit(it); editingLimit = false }, onDismiss = { editingLimit = false })
        }
        GroupCard { DuringWorkSelfConfigRow(selfConfig = selfConfig, onSelfConfig = onSelfConfig) }
        GroupLabel(stringResource(R.string.settings_pace))
        GroupCard { DuringWorkPaceRows(pace = pace, onOperatingPace = onOperatingPace) }
        FooterNote(stringResource(R.string.settings_pace_foot))
    }
}

/** Step-limit picker: the fixed presets plus a custom number (1-500). Null = no limit. */
@Composable
private fun StepLimitDialog(
    current: Int?,
    custom: String,
    onCustom: (String) -> Unit,
    onPick: (Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    // A valid custom value must parse and fall in 1..500: "007" gives 7, "0" and "600" give null;
    // with at most three digits the text never goes above 999.
    val customValue = custom.toIntOrNull()?.takeIf { it in 1..500 }
    MikaDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_step_limit)) },
        text = {
            Column {
                Text(stringResource(R.string.settings_step_limit_sub), modifier = Modifier.padding(bottom = 8.dp))
                // "Off" is selected when current is null, and tapping it picks null, meaning no
                // limit.
                RadioRow(stringResource(R.string.settings_step_limit_off), current == null, { onPick(null) }, first = true)
                // A preset is selected only when it equals current, so a custom limit such as 45
                // leaves every preset row unselected.
                STEP_LIMIT_PRESETS.forEach { n ->
                    RadioRow(trPlural(R.plurals.chat_steps_n, n), current == n, { onPick(n) })
                }
                // Error styling and the message below appear only for non-empty text that fails
                // the range check; an empty field shows no error but still leaves confirm
                // disabled.
                OutlinedTextField(
                    value = custom,
                    onValueChange = onCustom,
                    label = { Text(stringResource(R.string.settings_step_limit_custom)) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    isError = custom.isNotEmpty() && customValue == null,
                    singleLine = true,
                )
                if (custom.isNotEmpty() && customValue == null) Text(stringResource(R.string.settings_step_limit_invalid), modifier = Modifier.padding(top = 4.dp))
            }
        },
        confirmButton = { TextButton(onClick = { customValue?.let { onPick(it) } }, enabled = customValue != null) { Text(stringResource(R.string.settings_step_limit_custom)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/**
 * Maps each pace to its short label; the when has no else, so a new OperatingPace value must be
 * added here and in paceDetail.
 */
@Composable
internal fun paceLabel(pace: OperatingPace): String = stringResource(
    when (pace) {
        OperatingPace.FAST -> R.string.settings_pace_fast
        OperatingPace.STANDARD -> R.string.settings_pace_standard
        OperatingPace.HUMAN -> R.string.settings_pace_human
    },
)

/**
 * Longer description shown alongside paceLabel for the same pace.
 */
@Composable
internal fun paceDetail(pace: OperatingPace): String = stringResource(
    when (pace) {
        OperatingPace.FAST -> R.string.settings_pace_fast_detail
        OperatingPace.STANDARD -> R.string.settings_pace_standard_detail
        OperatingPace.HUMAN -> R.string.settings_pace_human_detail
    },
)

/** Parallel-tasks row with a −/+ stepper (1 to 3). */
@Composable
internal fun ParallelRow(parallel: ParallelSetting, onMax: (Int) -> Unit) {
    // A non-null limit.reason means parallel tasks are not available; that reason then replaces
    // the usual subtitle and the title is greyed.
    val supported = parallel.limit.reason == null
    ListRow(
        icon = MikaIcons.phone,
        title = stringResource(R.string.settings_parallel),
        subtitle = parallel.limit.reason ?: stringResource(R.string.settings_parallel_sub),
        titleColor = if (supported) MikaTheme.colors.ink else MikaTheme.colors.ink3,
        trailing = {
            if (!supported) {
                // When unsupported, the row shows a fixed count of one task and no stepper.
                RowValue(trPlural(R.plurals.settings_count_tasks, 1))
            } else {
                // Minus is active and accented only above 1, plus only below 3; e.g. at max 2
                // minus sends onMax(1) and plus sends onMax(3), and each step changes the count by
                // one.
                Text("−", color = if (parallel.max > 1) MikaTheme.colors.accent else MikaTheme.colors.ink3, fontSize = 18.sp,
                    modifier = Modifier.clickable(enabled = parallel.max > 1) { onMax(parallel.max - 1) }.padding(horizontal = 10.dp, vertical = 4.dp))
                RowValue(trPlural(R.plurals.settings_count_tasks, parallel.max))
                Text("+", color = if (parallel.max < 3) MikaTheme.colors.accent else MikaTheme.colors.ink3, fontSize = 18.sp,
                    modifier = Modifier.clickable(enabled = parallel.max < 3) { onMax(parallel.max + 1) }.padding(horizontal = 10.dp, vertical = 4.dp))
            }
        },
    )
}

/**
 * Exhaustive mapping from app language to its display name; a new AppLanguage value must be added
 * here.
 */
@Composable
fun languageLabel(l: AppLanguage): String = stringResource(
    when (l) {
        AppLanguage.System -> R.string.language_system
        AppLanguage.SimplifiedChinese -> R.string.language_simplified_chinese
        AppLanguage.TraditionalChinese -> R.string.language_traditional_chinese
        AppLanguage.Arabic -> R.string.language_arabic
        AppLanguage.English -> R.string.language_english
        AppLanguage.Japanese -> R.string.language_japanese
        AppLanguage.Korean -> R.string.language_korean
        AppLanguage.Spanish -> R.string.language_spanish
        AppLanguage.Portuguese -> R.string.language_portuguese
        AppLanguage.Russian -> R.string.language_russian
        AppLanguage.Indonesian -> R.string.language_indonesian
    },
)

/** Settings → "Language". */
@Composable
fun LanguageScreen(language: AppLanguage, onLanguage: (AppLanguage) -> Unit, onBack: () -> Unit) {
    // Needed to look up FeatureFlags, which this page reads for the theme mode.
    val context = LocalContext.current
    // Theme preference (light / dark / system) shares this page.
    val flags = remember { FeatureFlags.get(context) }
    // The flow is remembered per flags object so it is not re-created on each recomposition; the
    // initial value shows the stored mode before the flow first emits.
    val themeMode = remember(flags) { flags.themeModeChanges() }.collectAsState(initial = flags.themeMode())
    // Titled as the appearance page, with theme rows first and language rows second.
    PageScaffold(stringResource(R.string.appearance_title), onBack) {
        GroupLabel(stringResource(R.string.appearance_group))
        GroupCard { LanguageThemeModeRows(themeMode = themeMode, flags = flags) }
        GroupLabel(stringResource(R.string.language_title))
        GroupCard { LanguageRows(language = language, onLanguage = onLanguage) }
    }
}

/**
 * Unlike the other label helpers this one is not composable and resolves text through tr, so it
 * can be called outside composition.
 */
fun appearanceLabel(mode: ThemeMode): String = tr(
    when (mode) {
        ThemeMode.System -> R.string.appearance_system
        ThemeMode.Light -> R.string.appearance_light
        ThemeMode.Dark -> R.string.appearance_dark
    },
)

/** Settings → "Capsule": mode picker plus footnotes. */
@Composable
fun CapsuleScreen(mode: CapsuleMode, onMode: (CapsuleMode) -> Unit, onBack: () -> Unit) {
    // Mode rows are produced as a lambda and invoked with the GroupCard receiver, followed by two
    // footnotes in fixed order.
    PageScaffold(CapsuleSettingsCopy.TITLE, onBack) {
        GroupCard { CapsuleModeRows(mode = mode, onMode = onMode)(this) }
        FooterNote(CapsuleSettingsCopy.FOOTNOTE)
        FooterNote(CapsuleSettingsCopy.BACKGROUND)
    }
}

/** Settings → "Web logins". */
@Composable
fun WebSitesScreen(state: WebSitesState, onBack: () -> Unit) {
    PageScaffold(stringResource(R.string.settings_web_logins), onBack) {
        // The section's own group label is turned off on this page.
        WebSitesSection(state = state, showGroupLabel = false)
    }
}

/** Settings → "Sandbox". */
@Composable
fun SandboxScreen(onBack: () -> Unit) {
    PageScaffold(stringResource(R.string.settings_sandbox), onBack) {
        // The sandbox page shows only AdvancedSettings inside the scaffold.
        AdvancedSettings()
    }
}

/** Settings → "Routes": route count plus a confirmed clear. */
@Composable
fun RoutesScreen(count: Int?, onClear: () -> Unit, onBack: () -> Unit) {
    // Same pattern as the unpair confirmation: the state object is shared with the count content
    // so it can request the dialog.
    val confirmClearState = remember { mutableStateOf(false) }
    var confirmClear by confirmClearState
    PageScaffold(stringResource(R.string.settings_routes), onBack) {
        // A null count is passed through unchanged to the count content.
        GroupCard { RoutesScreenCountContent(count = count, confirmClear = confirmClearState) }
    }
    // Confirm clears the flag before calling onClear; dismiss and cancel leave routes untouched.
    if (confirmClear) {
        MikaDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text(stringResource(R.string.routes_clear_title)) },
            text = { Text(stringResource(R.string.routes_clear_message)) },
            confirmButton = { TextButton(onClick = { confirmClear = false; onClear() }) { Text(stringResource(R.string.routes_clear)) } },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}

/** Settings → "Recovery": recovery switches plus the self-check entry. */
@Composable
fun RecoveryScreen(onBack: () -> Unit, onOpenSelfCheck: () -> Unit = {}) {
    PageScaffold(stringResource(R.string.settings_recovery), onBack) {
        // The switches sit directly in the scaffold, outside the GroupCard that holds the
        // self-check entry.
        RecoverySwitches()
        GroupCard { RecoveryScreenContent(onOpenSelfCheck = onOpenSelfCheck) }
    }
}
