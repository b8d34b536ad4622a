package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.StepMark
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// Draws one row of the phone setup checklist: its step badge, title, optional
// brief and any trailing content.
@Composable
private fun StepRow(
    step: SetupStep,
    mark: StepMark,
    hideBrief: Boolean,
    hideHairline: Boolean,
    onClick: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    val s = PhoneSetupCopy.step(step)
    val colors = MikaTheme.colors
    // The row is clickable only when onClick is given, so rows without a handler get no ripple or
    // click semantics. The test tag uses the enum constant's name, so renaming a step changes its
    // tag.
    Box(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .testTag("setup-step-${step.name}"),
    ) {
        // Drawn first, so it sits behind the Row at the top edge of the Box.
        if (!hideHairline) {
            Box(
                Modifier
                    .padding(start = 58.dp)
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(colors.hair),
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The badge number is 1-based and follows SetupStep's declaration order, so reordering
            // the enum renumbers every row.
            StepBadge(step.ordinal + 1, mark)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = s.title,
                        modifier = Modifier.weight(1f),
                        color = if (mark == StepMark.Todo || mark == StepMark.Skipped) colors.ink3 else colors.ink,
                        fontWeight = if (mark == StepMark.Current || mark == StepMark.Failed) FontWeight.SemiBold else FontWeight.Medium,
                        style = MikaType.body,
                    )
                    if (mark == StepMark.Done) RowValue(s.done, ValueTone.Ok)
                    if (mark == StepMark.Skipped) RowValue(PhoneSetupCopy.ACCESSIBILITY_SKIPPED)
                }
                if (!hideBrief) {
                    Text(
                        text = s.brief,
                        modifier = Modifier.padding(top = 2.dp),
                        color = if (mark == StepMark.Todo) colors.ink3 else colors.ink2,
                        style = MikaType.caption,
                    )
                }
                // Extra content goes inside the text column, so it lines up with the title rather
                // than the badge.
                content()
            }
        }
    }
}
