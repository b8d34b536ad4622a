/*
 * Lays out the during-work settings as a column of rows. The keep-screen-on and mute rows each
 * toggle when you tap either the row or its switch. The step-limit row does not change the limit
 * itself; it only fills customLimitDelegate and sets editingLimitDelegate, and code that watches
 * those states does the editing. A parallel row is added only when a parallel setting is present.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

internal class DuringWorkRows(
    private val onKeepScreenOn: (Boolean) -> Unit,
    private val keepScreenOn: Boolean,
    private val onMuteTarget: (Boolean) -> Unit,
    private val muteTarget: Boolean,
    private val stepLimit: Int?,
    private val parallel: ParallelSetting?,
    private val customLimitDelegate: MutableState<String>,
    private val editingLimitDelegate: MutableState<Boolean>,
    private val onParallelMax: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val keepScreenOn = this.keepScreenOn
        val onKeepScreenOn = this.onKeepScreenOn
        val muteTarget = this.muteTarget
        val onMuteTarget = this.onMuteTarget
        // A row tap sends the inverse of the current value, which is the same value the switch
        // would report.
        ListRow(
            icon = MikaIcons.sun,
            title = stringResource(R.string.settings_keep_on),
            subtitle = stringResource(R.string.settings_keep_on_sub),
            true,
            onClick = { onKeepScreenOn(!keepScreenOn) },
            trailing = { DuringWorkKeepScreenOnSwitch(keepScreenOn, onKeepScreenOn)(this) },
        )
        ListRow(
            icon = MikaIcons.mute,
            title = stringResource(R.string.settings_mute),
            subtitle = stringResource(R.string.settings_mute_sub),
            onClick = { onMuteTarget(!muteTarget) },
            trailing = { DuringWorkMuteTargetSwitch(muteTarget, onMuteTarget)(this) },
        )
        val stepLimit = this.stepLimit
        // A null limit shows the off text; any other value picks a plural form, so a limit of 5
        // uses the plural string for five steps.
        val stepLimitText = if (stepLimit != null) trPlural(R.plurals.chat_steps_n, stepLimit) else stringResource(R.string.settings_step_limit_off)
        val customLimitDelegate = this.customLimitDelegate
        val editingLimitDelegate = this.editingLimitDelegate
        // For example, a limit of 37 that is not one of the STEP_LIMIT_PRESETS fills the field
        // with "37", while a preset limit or a null limit leaves the field empty; either way,
        // editing is switched on.
        ListRow(
            icon = MikaIcons.clock,
            title = stringResource(R.string.settings_step_limit),
            subtitle = stepLimitText,
            onClick = {
                // A preset limit leaves the custom field empty.
                val custom = stepLimit?.takeUnless { it in STEP_LIMIT_PRESETS }
                customLimitDelegate.value = custom?.toString() ?: ""
                editingLimitDelegate.value = true
            },
        )
        val parallel = this.parallel
        // With no parallel setting, the parallel row is left out of the column entirely.
        if (parallel != null) {
            ParallelRow(parallel, this.onParallelMax)
        }
    }
}
