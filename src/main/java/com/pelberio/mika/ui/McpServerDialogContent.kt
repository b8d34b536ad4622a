/*
 * Renders the editable form for one MCP server entry. Every field reads and writes a MutableState
 * supplied by the caller, so the caller owns the values and this form only changes them. The
 * transport selection decides which fields appear: stdio shows a command field with help text, and
 * any other transport shows a URL, an optional token, and the OAuth and local-HTTP toggles.
 * Sign-in first saves the form through saveMcpServerDialog and only then starts runMcpServerSignIn
 * on the given scope. Status lines follow the error, testing and signingIn flags, and a delete
 * button appears only when an existing entry is being edited.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.ui.components.SegmentedControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The editor body of the MCP-server dialog (form fields + sign-in).
 */
internal class McpServerDialogContent(
    private val transportLabels: List<String>,
    private val transportIds: List<String>,
    private val initial: McpServerConfig?,
    private val store: McpServerStore,
    private val scope: CoroutineScope,
    private val context: Context,
    private val signInOk: String,
    private val onChanged: () -> Unit,
    private val name: MutableState<String>,
    private val transport: MutableState<String>,
    private val command: MutableState<String>,
    private val url: MutableState<String>,
    private val oauth: MutableState<Boolean>,
    private val token: MutableState<String>,
    private val allowlist: MutableState<String>,
    private val savedId: MutableState<String>,
    private val allowLocal: MutableState<Boolean>,
    private val trustAnnotations: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val signingIn: MutableState<Boolean>,
    private val signInLabel: String,
    private val testing: MutableState<Boolean>,
) {
    /**
     * Recomposes whenever any of the passed states changes, so toggling transport or oauth
     * immediately adds or removes the dependent fields below.
     */
    @Composable
    fun Content() {
        Column {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.mcp_servers_name)) },
                singleLine = true,
            )
            // The labels and ids are parallel lists: the tapped index from transportLabels is used
            // directly into transportIds. If transport holds a value not in transportIds, indexOf
            // gives -1 and coerceAtLeast turns it into 0, so the first segment is shown as
            // selected without changing the stored value.
            SegmentedControl(
                options = transportLabels,
                selectedIndex = transportIds.indexOf(transport.value).coerceAtLeast(0),
                onSelect = { transport.value = transportIds[it] },
                modifier = Modifier.padding(top = 8.dp),
            )
            // Only the exact id "stdio" counts as a command-based transport; every other id takes
            // the URL branch.
            if (transport.value == "stdio") {
                OutlinedTextField(
                    value = command.value,
                    onValueChange = { command.value = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text(stringResource(R.string.mcp_servers_command)) },
                    singleLine = true,
                )
                Text(
                    stringResource(R.string.mcp_servers_stdio_help),
                    modifier = Modifier.padding(top = 4.dp),
                )
            } else {
                OutlinedTextField(
                    value = url.value,
                    onValueChange = { url.value = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text(stringResource(R.string.mcp_servers_url)) },
                    singleLine = true,
                )
                // With OAuth on, the token field is hidden, but its state keeps whatever was typed
                // earlier, since hiding the field does not clear it.
                if (!oauth.value) {
                    OutlinedTextField(
                        value = token.value,
                        onValueChange = { token.value = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        label = { Text(stringResource(R.string.mcp_servers_token)) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                }
            }
            OutlinedTextField(
                value = allowlist.value,
                onValueChange = { allowlist.value = it },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                label = { Text(stringResource(R.string.mcp_servers_allowlist)) },
                singleLine = true,
            )
            // The OAuth toggle is hidden for stdio, yet oauth.value is left as it was, which is
            // why the sign-in button below checks the transport as well.
            if (transport.value != "stdio") {
                ToggleRow(
                    stringResource(R.string.mcp_servers_use_oauth),
                    oauth.value,
                    { oauth.value = it },
                )
            }
            // Both conditions are needed so that a leftover oauth=true from an earlier URL
            // transport does not show sign-in for a stdio entry.
            if (oauth.value && transport.value != "stdio") {
                TextButton(
                    onClick = {
                        val saved = saveMcpServerDialog(
                            store, initial, savedId, name, transport, url,
                            allowLocal, trustAnnotations, oauth, command,
                            allowlist, token, error,
                        ) ?: return@TextButton
                        signingIn.value = true
                        scope.launch {
                            // The save must succeed first. A null result returns from the click
                            // without starting sign-in, and signingIn is set to true before launch
                            // so the status line appears at once. The same state, with error, is
                            // handed to the coroutine.
                            runMcpServerSignIn(
                                store, saved, context, signingIn, signInOk, error,
                            )
                        }
                    },
                ) { Text(signInLabel) }
            }
            if (transport.value != "stdio") {
                ToggleRow(
                    stringResource(R.string.mcp_servers_allow_local_http),
                    allowLocal.value,
                    { allowLocal.value = it },
                )
            }
            ToggleRow(
                stringResource(R.string.mcp_servers_trust_annotations),
                trustAnnotations.value,
                { trustAnnotations.value = it },
            )
            // Shows the message only when error holds a non-null string, so clearing it to null
            // removes the line.
            error.value?.let { msg ->
                Text(
                    msg,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            if (testing.value) {
                Text(
                    stringResource(R.string.mcp_servers_testing),
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            if (signingIn.value) {
                Text(
                    stringResource(R.string.mcp_servers_signing_in),
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            // Delete exists only when editing a stored entry. It removes by initial.id and then
            // calls onChanged, and it does not reset the form's own states.
            if (initial != null) {
                TextButton(onClick = { store.remove(initial.id); onChanged() }) {
                    Text(stringResource(R.string.mcp_servers_delete))
                }
            }
        }
    }
}
