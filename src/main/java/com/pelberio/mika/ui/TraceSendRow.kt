/*
 * Lets the user push one trace archive to an OTLP/HTTP collector and shows how the send ended.
 * Send state (busy, receipt, failed) lives in a per-archive `TraceSendState` from the view tree's
 * ViewModelStore, so it outlives recomposition; dialog visibility and field text are plain
 * remembered state. Control runs from the row click to the dialog, through `OtlpSender`
 * validation, to `sender.send`, whose receipt is then rendered under the row. A view-tree
 * ViewModelStoreOwner is required, because `checkNotNull` throws without one.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import com.pelberio.mika.R
import com.pelberio.mika.core.trace.TraceArchive
import com.pelberio.mika.record.OtlpReceipt
import com.pelberio.mika.record.OtlpSender
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.theme.MikaType

// The OTLP button on an archive row: a `ListRow` whose clickable flips to
// `null` while a send is in flight. Opens a dialog for the endpoint and the
// auth header; the receipt is shown below the row afterwards.
@Composable
internal fun TraceSendRow(archive: TraceArchive) {
    // One ViewModel per archive, keyed by its run id.
    val owner = checkNotNull(LocalView.current.findViewTreeViewModelStoreOwner())
    // Keyed on owner and run id, so a slot reused for another archive looks up a fresh instance
    // instead of keeping the old one.
    val sender = remember(owner, archive.runId) {
        // The store key is the prefix plus the run id, for example run id "r7" gives
        // "otlp-send:r7". Rows with an equal run id therefore share one state.
        ViewModelProvider(owner)[
            "otlp-send:${archive.runId}",
            TraceSendState::class.java,
        ]
    }
    // Keyed by run id so an open dialog does not carry over to a different archive shown in this
    // slot.
    var showDialog by remember(archive.runId) { mutableStateOf(false) }
    // While `sender.busy` is true, `takeUnless` turns the lambda into null, so a second send
    // cannot be started mid-flight.
    ListRow(
        null,
        title = stringResource(R.string.trace_send),
        subtitle = stringResource(R.string.trace_network_hint),
        onClick = { showDialog = true }.takeUnless { sender.busy },
    ) { Text("›") }
    // A non-null receipt wins over `failed`; with no receipt and `failed` false, nothing is drawn.
    when (val receipt = sender.receipt) {
        // Rejected and HttpError messages format `spans` and `code` into their string resources.
        OtlpReceipt.Accepted -> Text(
            stringResource(R.string.trace_sent),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), style = MikaType.hint,
        )
        OtlpReceipt.AcceptedWithWarning -> Text(
            stringResource(R.string.trace_sent_warning),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), style = MikaType.hint,
        )
        is OtlpReceipt.Rejected -> Text(
            stringResource(R.string.trace_rejected, receipt.spans),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), style = MikaType.hint,
        )
        is OtlpReceipt.HttpError -> Text(
            stringResource(R.string.trace_http_error, receipt.code),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), style = MikaType.hint,
        )
        // The failure text only appears when the send produced no receipt at all.
        null -> if (sender.failed) Text(
            stringResource(R.string.trace_send_failed),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), style = MikaType.hint,
        )
    }
    if (showDialog) {
        // These are remembered inside the `if`, so closing the dialog drops them. Each open starts
        // with an empty endpoint and token and the header name "Authorization".
        var endpoint by remember { mutableStateOf("") }
        var header by remember { mutableStateOf("Authorization") }
        var token by remember { mutableStateOf("") }
        // Recomputed on every recomposition, so validity tracks each keystroke.
        val endpointValid = OtlpSender.endpoint(endpoint) != null
        // Checks name and value together, which is why both fields share one error flag.
        val headerValid = OtlpSender.validHeader(header, token)
        // OK is enabled only when both checks pass. Its click hides the dialog before calling
        // `send`, which gets the strings as arguments, so the fields leaving composition loses
        // nothing.
        MikaDialog(
            title = { Text(stringResource(R.string.trace_send)) },
            text = {
                Column(
                    // Scrolls so all fields stay reachable on small windows.
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    // Blank input is not flagged red, but OK stays disabled until the endpoint
                    // parses.
                    OutlinedTextField(
                        value = endpoint, onValueChange = { endpoint = it }, singleLine = true,
                        isError = endpoint.isNotBlank() && !endpointValid,
                        modifier = Modifier.testTag("trace-endpoint"),
                        label = { Text("Endpoint") },
                        supportingText = { Text("OTLP/HTTP") },
                    )
                    OutlinedTextField(
                        value = header, onValueChange = { header = it }, singleLine = true,
                        isError = !headerValid, modifier = Modifier.testTag("trace-auth-name"),
                        label = { Text("Header") },
                    )
                    // Masks the value and turns off autocorrect so the credential is neither shown
                    // nor suggested.
                    OutlinedTextField(
                        value = token, onValueChange = { token = it }, singleLine = true,
                        isError = !headerValid, modifier = Modifier.testTag("trace-auth-value"),
                        label = { Text("Value") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Password,
                        ),
                    )
                }
            },
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(
                    enabled = endpointValid && headerValid,
                    onClick = {
                        showDialog = false
                        sender.send(archive, endpoint, header, token)
                    },
                ) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    // Cancel, like an outside dismiss, only hides the dialog and leaves the
                    // sender's state untouched.
                    Text(stringResource(android.R.string.cancel))
                }
            },
        )
    }
}
