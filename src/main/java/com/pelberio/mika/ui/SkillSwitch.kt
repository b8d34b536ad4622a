package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.MikaSwitch

/** The switch is on while the skill isn't suspended; toggling restores or suspends it. */
@Composable
fun RowScope.SkillSwitch(
    skill: SkillRow,
    model: MemoryViewModel,
) {
    val active = !skill.suspended
    // Restore and suspend key on the skill name, not on row.id.
    MikaSwitch(active, { on ->
            if (on) model.restoreSkill(skill.name) else model.suspendSkill(skill.name)
        })
}
