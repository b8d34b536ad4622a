/*
 * Renders the developer options page inside PageScaffold: two switch groups built from SpeedFlags,
 * an optional grounding toggle, the trace settings rows with an optional run-stats link, and a
 * footer note. The screen holds no state of its own, so each toggle only computes a new SpeedFlags
 * or Boolean and passes it to the caller's callback. The caller must pass the updated value back
 * in for the switches to redraw as changed.
 */
package com.pelberio.mika.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.PageScaffold

/** 开发者选项页底部的固定说明。 */
val DEVELOPER_NOTE: String
    get() = tr(R.string.dev_note)

/**
 * 开发者选项:速度与实验分组的 [SpeedFlags] 开关,可选的幻觉依据开关,以及运行日志入口。
 */
@Composable
fun DeveloperOptionsScreen(
    speed: SpeedFlags,
    onSpeed: (SpeedFlags) -> Unit,
    onBack: () -> Unit,
    grounding: GroundingSetting? = null,
    onGrounding: (Boolean) -> Unit = {},
    onOpenRunStats: (() -> Unit)? = null,
) {
    PageScaffold(title = tr(R.string.settings_developer), onBack = onBack) {
        GroupLabel(tr(R.string.dev_speed))
        // Both switch groups report through the same onSpeed callback.
        SwitchGroup(DeveloperSwitches.speed(speed), onSpeed)

        GroupLabel(tr(R.string.dev_experiments))
        SwitchGroup(DeveloperSwitches.experimental(speed), onSpeed)

        // 幻觉依据开关,仅在给出设置时显示;模型名运行时取。
        if (grounding != null) {
            GroupLabel(GroundingCopy.GROUP)
            GroupCard {
                // A row tap negates the current verified flag, and the switch passes its new value
                // directly, so both paths send the same Boolean to onGrounding.
                ListRow(
                    null,
                    title = GroundingCopy.TITLE,
                    subtitle = GroundingCopy.subtitle(grounding.model),
                    first = true,
                    onClick = { onGrounding(!grounding.verified) },
                ) { MikaSwitch(checked = grounding.verified, onCheckedChange = onGrounding, modifier = Modifier.testTag("dev-grounding-verified")) }
            }
        }

        GroupLabel(tr(R.string.dev_run_log))
        GroupCard {
            TraceSettingsRows()
            // 运行指标入口,放在 trace 设置之下。
            if (onOpenRunStats != null) {
                // The whole row is clickable; the trailing arrow is decorative only.
                ListRow(
                    null,
                    title = RunMetricsCopy.STATS_TITLE,
                    subtitle = RunMetricsCopy.STATS_SUBTITLE,
                    onClick = onOpenRunStats,
                ) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                }
            }
        }

        FooterNote(DEVELOPER_NOTE)
    }
}

/**
 * Shared by both switch groups, so each row's click and its switch toggle produce a SpeedFlags the
 * same way.
 */
@Composable
private fun SwitchGroup(switches: List<DevSwitch>, onSpeed: (SpeedFlags) -> Unit) {
    GroupCard {
        // Only index 0 is marked first, and an empty list yields an empty card.
        switches.forEachIndexed { index, ds ->
            ListRow(
                null,
                title = ds.title,
                subtitle = ds.subtitle,
                onClick = { onSpeed(ds.change(!ds.checked)) },
                first = index == 0,
            ) {
                // The test tag is "dev-" plus the switch id, so an id of "x" gives "dev-x".
                MikaSwitch(checked = ds.checked, onCheckedChange = { onSpeed(ds.change(it)) }, modifier = Modifier.testTag("dev-${ds.id}"))
            }
        }
    }
}
