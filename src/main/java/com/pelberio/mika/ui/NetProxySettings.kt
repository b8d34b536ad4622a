/*
 * Shows a dialog for editing the proxy address: the typed text lives in local Compose state and is
 * checked with NetProxyStore.valid on every recomposition, and that one result drives the field's
 * error look, the warning line and whether Save can be pressed. Save passes the raw current text
 * to onSave without calling onDismiss, so closing after a save is up to the caller; Cancel or
 * dismissing calls onDismiss.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.NetProxyStore
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** Dialog that edits the proxy address; Save is enabled only while the text is valid. */
@Composable
fun NetProxyDialog(
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Seeded from initial only on first composition; remember has no key, so a new initial passed
    // while the dialog stays shown does not replace what was typed.
    var text by remember { mutableStateOf(initial) }
    // Recomputed from the current text on each recomposition, so Save, the error outline and the
    // message all change together with each keystroke.
    val ok = NetProxyStore.valid(text)
    MikaDialog(
        title = { Text(NetProxyCopy.TITLE) },
        text = {
            Column {
                Text(NetProxyCopy.HINT, style = MikaType.caption, color = MikaTheme.colors.ink3)
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = { Text("host:port") },
                    singleLine = true,
                    isError = !ok,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("net-proxy-input"),
                )
                // The message appears only while the text fails validation, which includes the
                // initial value if it is already invalid when the dialog opens.
                if (!ok) {
                    Text(
                        NetProxyCopy.INVALID,
                        style = MikaType.hint,
                        color = MikaTheme.colors.bad,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        },
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(text) }, enabled = ok) { MikaText(tr(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { MikaText(tr(R.string.cancel)) } },
    )
}

/** A dialog button's label. */
@Composable
internal fun MikaText(text: String) = Text(text, style = MikaType.label)
