/*
 * Renders four small buttons for one skill row. Each tap goes either to the view model with the
 * row's id or to one of two states the caller owns. Edit stores the whole row in editing.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton

/** Accept, edit, view in full or reject a skill row. */
@Composable
fun SkillRowActions(
    model: MemoryViewModel,
    row: SkillRow,
    editing: MutableState<SkillRow?>,
    viewing: MutableState<String?>,
) {
    // Accept is the only button with the default kind; the other three are tonal.
    MikaButton(stringResource(R.string.skills_accept_try), { model.approveSkill(row.id) }, size = ButtonSize.Small)
    MikaButton(
        stringResource(R.string.edit_it),
        { editing.value = row },
        kind = ButtonKind.Tonal,
        size = ButtonSize.Small,
    )
    // The label reads viewing on each composition, so it shows hide only while viewing holds this
    // row's id.
    MikaButton(
        stringResource(
            if (viewing.value == row.id) R.string.skills_hide_full else R.string.skills_view_full,
        ),
        { viewing.toggleSkillView(row.id) },
        kind = ButtonKind.Tonal,
        size = ButtonSize.Small,
    )
    // Reject goes to the model by id, like accept; neither button changes editing or viewing here.
    MikaButton(
        stringResource(R.string.no_thanks),
        { model.rejectSkill(row.id) },
        kind = ButtonKind.Tonal,
        size = ButtonSize.Small,
    )
}
