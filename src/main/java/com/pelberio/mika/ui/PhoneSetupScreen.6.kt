package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.StepMark
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

// Badge that marks a setup step with its state, drawn as a coloured circle
// holding an icon or a number.

@Composable
private fun StepBadge(i: Int, mark: StepMark) {
    val c = MikaTheme.colors
    val bg = when (mark) {
        StepMark.Done -> c.ok
        StepMark.Current -> c.accent
        StepMark.Failed -> c.bad
        else -> c.greySoft
    }
    Box(Modifier.size(28.dp).background(bg, CircleShape), contentAlignment = Alignment.Center) {
        when (mark) {
            StepMark.Done -> Icon(MikaIcons.check, null, Modifier.size(15.dp), tint = c.onAccent)
            StepMark.Failed -> Icon(MikaIcons.exclaim, null, Modifier.size(15.dp), tint = c.onAccent)
            else -> Text(
                i.toString(), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                color = if (mark == StepMark.Todo || mark == StepMark.Skipped) c.ink3 else c.onAccent,
            )
        }
    }
}
