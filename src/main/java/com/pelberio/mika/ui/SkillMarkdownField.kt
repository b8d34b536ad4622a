/*
 * Binds a tall, full-width text field to a string state the caller owns, writing every edit
 * straight back so the caller always reads the current markdown from text.value. Unlike the import
 * field, editing here clears no error state.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.components.keepsKeyboard

/** Editable markdown text of a skill. */
@Composable
fun SkillMarkdownField(text: MutableState<String>) {
    OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 240.dp)
            .keepsKeyboard()
            .testTag("skill-markdown"),
    )
}
