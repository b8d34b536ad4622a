/*
 * Renders two modal dialogs for conversation management, both built on MikaDialog with a confirm
 * button and a Cancel button that calls the caller's onDismiss. The rename dialog keeps its own
 * text-field state, starting from the current title, and hands only trimmed, non-blank text to
 * onSave. The delete dialog turns a DeleteImpact into a multi-line warning and leaves the deletion
 * itself to onConfirm. Neither dialog closes itself, so callers must hide it in their callbacks.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.MikaDialog

/**
 * Top-level rounded shape with 10dp corners, available to other UI code in this package.
 */
val NavShape = RoundedCornerShape(10.dp)

@Composable
fun RenameConversationDialog(title: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // Keyed on title, so a new title resets the field; selecting 0 to length means typing replaces
    // the whole name, e.g. "Trip" starts with 0..4 selected.
    var value by remember(title) {
        mutableStateOf(TextFieldValue(title, TextRange(0, title.length)))
    }
    val focus = remember { FocusRequester() }
    // Runs once on first composition; runCatching drops the failure if the requester is not yet
    // attached, leaving the field unfocused.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Drives both the Save button's enabled state and the keyboard Done action, so whitespace-only
    // input can never be saved; "  Notes " saves as "Notes".
    val ok = value.text.isNotBlank()
    MikaDialog(
        title = { Text(stringResource(R.string.drawer_rename_title)) },
        onDismissRequest = onDismiss,
        text = {
            KeyboardDismissArea {
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (ok) onSave(value.text.trim()) }),
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(value.text.trim()) },
                enabled = ok,
                modifier = Modifier.testTag("confirm-rename-conversation"),
            ) { Text(stringResource(R.string.appearance_model_rename_save)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.general_cancel)) } },
    )
}

@Composable
fun DeleteConversationDialog(
    title: String,
    impact: DeleteImpact,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Body lines: name, running-task warning, schedule count.
    val body = buildList {
        // The title line is always present, and warnings follow in a fixed order.
        add(stringResource(R.string.drawer_delete_body, title))
        if (impact.runningTask) add(stringResource(R.string.drawer_delete_running))
        // Zero schedules adds no line; a running task with 2 schedules yields three newline-joined
        // lines.
        if (impact.schedules > 0) add(trPlural(R.plurals.drawer_delete_schedules, impact.schedules))
    }.joinToString("\n")
    MikaDialog(
        title = { Text(stringResource(R.string.drawer_delete_title)) },
        onDismissRequest = onDismiss,
        text = { Text(body, modifier = Modifier.testTag("delete-conversation-body")) },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.testTag("confirm-delete-conversation"),
            ) { Text(stringResource(R.string.drawer_delete_confirm)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.general_cancel)) } },
    )
}
