/*
 * Shows a single-line text field whose value lives in a MutableState owned by the caller, so the
 * dialog can preset the text and selection and read them back when saving.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue

import com.pelberio.mika.ui.components.keepsKeyboard

/**
 * 重新命名對話框的輸入欄。按 Done 時，若 ok 為真則以去掉頭尾空白的名稱呼叫 onSave。
 */
@Composable
fun RenameConversationDialogContent(
  focus: FocusRequester,
  ok: Boolean,
  onSave: (String) -> Unit,
  valueState: MutableState<TextFieldValue>,
) {
  // onValueChange is remembered per valueState, so one lambda is reused across recompositions. The
  // focus requester lets the caller focus the field, and the test tag lets UI tests find it. Done
  // does nothing while ok is false.
  OutlinedTextField(
    value = valueState.value,
    onValueChange = remember(valueState) { { v -> valueState.value = v } },
    modifier = Modifier.fillMaxWidth().focusRequester(focus).keepsKeyboard()
      .testTag("rename-conversation-field"),
    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
    keyboardActions = KeyboardActions(
      onDone = {
        if (ok) onSave(valueState.value.text.trim())
      },
    ),
    singleLine = true,
  )
}
