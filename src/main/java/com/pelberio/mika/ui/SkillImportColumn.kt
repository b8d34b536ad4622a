/*
 * Lays out a skill import form: a hint, a tall text field and an optional error line, all driven
 * by two states the caller owns. The field writes each edit into text and clears problem, so a
 * shown error disappears on the next keystroke. Whatever sets problem to a non-null string makes
 * the error appear below the field.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.keepsKeyboard
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

@Composable
fun SkillImportColumn(
    text: MutableState<String>,
    problem: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            stringResource(R.string.skills_import_hint),
            color = MikaTheme.colors.ink3,
            style = MikaType.hint,
        )
        // The 240 dp minimum has no maximum, so the field grows with long pasted text rather than
        // staying a fixed box.
        OutlinedTextField(
            value = text.value,
            onValueChange = {
                text.value = it
                // Editing the text clears the last import problem.
                problem.value = null
            },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .heightIn(min = 240.dp)
                    .keepsKeyboard()
                    .testTag("skill-import"),
        )
        // The error line exists only while problem is non-null, and it uses the bad colour to
        // stand apart from the ink3 hint above.
        problem.value?.let {
            Text(it, color = MikaTheme.colors.bad, style = MikaType.hint, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
