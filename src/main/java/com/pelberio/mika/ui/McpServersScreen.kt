/*
 * Lists the configured MCP servers from a store, with each one's health, tool policy and endpoint,
 * and opens a dialog to add, edit, test, sign in to or delete a server. McpServersScreen collects
 * the store's server and health flows and controls the dialog through two state values: adding for
 * a new entry and editing for an existing one. When either is set, McpServerDialog is shown, and
 * both of its callbacks clear both values. The dialog builds a config from its own form state,
 * calls the store's add on the first save and update after that, and keeps the saved id so later
 * saves, tests and sign-ins act on the same entry.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.settings.McpHealth
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.Field
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageScaffold
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun McpServersScreen(store: McpServerStore, onBack: () -> Unit) {
    // Both flows are collected as Compose state, so the rows and status lines recompose each time
    // the store emits.
    val servers by store.servers.collectAsState()
    val health by store.health.collectAsState()

    // Holds the server whose row or Edit button was tapped, and null when no edit is open. It also
    // becomes the dialog's initial config.
    val editing = remember { mutableStateOf<McpServerConfig?>(null) }
    val adding = remember { mutableStateOf(false) }
    // Set before the refresh coroutine starts, so the button is disabled at once and a second tap
    // cannot start another refresh.
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    PageScaffold(title = stringResource(R.string.mcp_servers_title), onBack = onBack) {
        if (servers.isEmpty()) {
            GroupCard {
                Text(
                    stringResource(R.string.mcp_servers_empty),
                    Modifier.padding(16.dp),
                )
            }
        } else {
            GroupCard {
                // A divider goes before every row except the first.
                for ((idx, s) in servers.withIndex()) {
                    if (idx > 0) HorizontalDivider()
                    // Tapping the whole row does the same as the Edit button: it opens the dialog
                    // for this server.
                    Row(
                        Modifier.fillMaxWidth().clickable { editing.value = s }
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(s.name)
                            // Health is looked up by server id. A server with no entry, or a state
                            // not matched below, shows as "idle".
                            val h = health[s.id]
                            Text(
                                stringResource(
                                    R.string.mcp_servers_health,
                                    when (h) {
                                        is McpHealth.Connected -> "ok"
                                        is McpHealth.Error -> h.message
                                        is McpHealth.Testing -> "testing"
                                        else -> "idle"
                                    },
                                ),
                            )
                            // Only the exact value "trust-annotations" picks the trust label. Any
                            // other value, such as "restricted", shows the confirm label.
                            Text(
                                stringResource(
                                    R.string.mcp_servers_tool_policy,
                                    stringResource(
                                        if (s.trust == "trust-annotations")
                                            R.string.mcp_servers_policy_trust
                                        else
                                            R.string.mcp_servers_policy_confirm,
                                    ),
                                ),
                            )
                            // A stdio server shows its command and any other transport shows its
                            // URL, with a placeholder when the value is blank.
                            Text(
                                if (s.transport == "stdio") s.command.ifBlank { "(no command)" }
                                else s.url.ifBlank { "(no URL)" },
                            )
                        }
                        MikaButton(
                            text = stringResource(R.string.mcp_servers_edit),
                            onClick = { editing.value = s },
                            size = ButtonSize.Small,
                        )
                    }
                }
            }
        }

        Row(
            Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MikaButton(
                text = stringResource(R.string.mcp_servers_add),
                onClick = { adding.value = true },
                size = ButtonSize.Small,
            )
            // While refreshAll runs, the label switches to the testing text. The button stays
            // disabled during a refresh and when the list is empty.
            MikaButton(
                text = stringResource(
                    if (refreshing.value) R.string.mcp_servers_testing
                    else R.string.mcp_servers_refresh_all,
                ),
                onClick = {
                    refreshing.value = true
                    scope.launch {
                        store.refreshAll()
                        refreshing.value = false
                    }
                },
                enabled = !refreshing.value && servers.isNotEmpty(),
                size = ButtonSize.Small,
            )
        }

        GroupLabel(stringResource(R.string.mcp_servers_help))
        Text(
            stringResource(R.string.mcp_servers_help_text),
            Modifier.padding(horizontal = 16.dp),
        )
    }

    // The dialog opens when either flag is set, and initial is null for a new server. Because the
    // dialog leaves composition when both are cleared, each opening starts with fresh form state
    // seeded from initial.
    if (adding.value || editing.value != null) {
        McpServerDialog(
            store = store,
            initial = editing.value,
            onDismiss = { adding.value = false; editing.value = null },
            onClose = { adding.value = false; editing.value = null },
        )
    }
}

@Composable
private fun McpServerDialog(
    store: McpServerStore,
    initial: McpServerConfig?,
    onDismiss: () -> Unit,
    onClose: () -> Unit,
) {
    // Each form field is seeded once from initial, or from an empty default when adding.
    val name = remember { mutableStateOf(initial?.name ?: "") }
    val url = remember { mutableStateOf(initial?.url ?: "") }
    // The token always starts empty, even when editing. On save, a blank token is never sent, so
    // the stored token stays as it was.
    val token = remember { mutableStateOf("") }
    val allowLocal = remember { mutableStateOf(initial?.allowLocalHttp ?: false) }
    // The checkbox starts ticked only when trust is exactly "trust-annotations".
    val trustMode = remember { mutableStateOf(initial?.trust == "trust-annotations") }
    val useOAuth = remember { mutableStateOf(initial?.auth == "oauth") }
    val transport = remember { mutableStateOf(initial?.transport ?: "streamable-http") }
    val command = remember { mutableStateOf(initial?.command ?: "") }
    // The allowed-tools list is edited as one comma-separated string; a null list shows as an
    // empty field.
    val allowedTools = remember { mutableStateOf(initial?.allowedTools?.joinToString(", ") ?: "") }

    val error = remember { mutableStateOf<String?>(null) }
    val testing = remember { mutableStateOf(false) }
    val signingIn = remember { mutableStateOf(false) }
    // Starts as the edited server's id and is set after the first successful add. That switches
    // the confirm label to Save and makes later saves call update instead of adding a duplicate.
    val savedId = remember { mutableStateOf<String?>(initial?.id) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These strings are read here because stringResource is composable and cannot be called inside
    // the click lambdas or the coroutine below.
    val signInLabel = stringResource(R.string.mcp_servers_sign_in)
    val signInDoneMsg = stringResource(R.string.mcp_servers_sign_in_ok)

    // Values and labels are matched by index, so both lists must keep the same order.
    val transportValues = listOf("streamable-http", "http-sse", "stdio")
    val transportLabels = listOf(
        stringResource(R.string.mcp_servers_transport_http),
        stringResource(R.string.mcp_servers_transport_sse),
        stringResource(R.string.mcp_servers_transport_stdio),
    )

    // Fields the current transport does not use are blanked. For example, with stdio, a URL "x"
    // and a command " npx a ", the config gets url "", command "npx a" and auth "token", even if
    // OAuth was ticked. An allowed-tools string " a, ,b" becomes ["a","b"], and a blank string
    // becomes null.
    fun buildConfig(): McpServerConfig {
        // A saved id wins over the edited server's id, and only a server never saved gets a new
        // random UUID.
        val id = savedId.value ?: initial?.id ?: UUID.randomUUID().toString()
        // An edit keeps what the dialog doesn't show (enabled, timeout, sizes, headers).
        return (initial ?: McpServerConfig(name = "", url = "")).copy(
            id = id,
            name = name.value.trim(),
            url = if (transport.value == "stdio") "" else url.value.trim(),
            trust = if (trustMode.value) "trust-annotations" else "restricted",
            auth = if (useOAuth.value && transport.value != "stdio") "oauth" else "token",
            transport = transport.value,
            command = if (transport.value == "stdio") command.value.trim() else "",
            allowLocalHttp = allowLocal.value,
            allowedTools = allowedTools.value.split(',').map { it.trim() }
                .filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() },
        )
    }

    /* Adds the server on first save and updates it afterwards. Returns the
     * saved config, or null after putting the failure message in the error line. */
    fun save(): McpServerConfig? {
        val config = buildConfig()
        // The branch depends on whether this dialog has saved before, not on whether it opened for
        // an edit.
        val result = if (savedId.value == null) {
            // The token goes to add only when it is not blank. The id from the copy the store
            // returns is remembered for later saves.
            store.add(config, token.value.takeIf { it.isNotBlank() }).onSuccess { copy ->
                savedId.value = copy.id
            }
        } else {
            store.update(config).also { r ->
                if (r.isSuccess && token.value.isNotBlank()) {
                    // After a successful update, a typed token replaces the stored one, and a
                    // blank field leaves the stored token alone.
                    store.setToken(config.id, token.value)
                }
                // Switching a server that used OAuth over to token auth clears its OAuth data, but
                // only after the update succeeds.
                if (r.isSuccess && !useOAuth.value && initial?.auth == "oauth") {
                    store.clearOAuth(config.id)
                }
            }
        }
        // A failure message replaces the error line; a success clears the line.
        val e = result.exceptionOrNull()
        if (e != null) {
            error.value = e.message
            return null
        }
        error.value = null
        return config
    }

    // The dismiss slot holds the Test button, not a cancel button. Confirm needs a non-blank name
    // and also a URL, unless the transport is stdio or the server was already saved.
    MikaDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                stringResource(
                    if (initial == null) R.string.mcp_servers_add
                    else R.string.mcp_servers_edit,
                ),
            )
        },
        text = {
            // Taller than a phone's screen: it scrolls, so the security rows and the error line stay reachable.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                GroupLabel(stringResource(R.string.mcp_servers_section_server))
                Field(
                    stringResource(R.string.mcp_servers_name),
                    name.value, { name.value = it },
                )

                GroupLabel(stringResource(R.string.mcp_servers_section_transport))
                // There is one checkbox row per transport. Each click handler ignores the
                // checkbox's new value and selects its own transport, so tapping the ticked row
                // leaves it selected.
                for ((idx, value) in transportValues.withIndex()) {
                    ToggleRow(transportLabels[idx], transport.value == value) {
                        transport.value = value
                    }
                }
                // The URL and command values both stay in state while hidden, so switching
                // transport back restores what was typed. buildConfig drops whichever one does not
                // apply.
                if (transport.value == "stdio") {
                    Field(
                        stringResource(R.string.mcp_servers_command),
                        command.value, { command.value = it },
                        placeholder = "npx -y @foo/bar  (or a binary path)",
                    )
                    Text(stringResource(R.string.mcp_servers_stdio_help), Modifier.padding(top = 4.dp))
                } else {
                    Field(
                        stringResource(R.string.mcp_servers_url),
                        url.value, { url.value = it },
                        placeholder = "https://host/mcp",
                    )
                }

                GroupLabel(stringResource(R.string.mcp_servers_section_auth))
                // OAuth is offered only for network transports.
                if (transport.value != "stdio") {
                    ToggleRow(
                        stringResource(R.string.mcp_servers_use_oauth),
                        useOAuth.value,
                    ) { useOAuth.value = it }
                }
                // The token field shows unless OAuth is chosen on a network transport.
                if (!useOAuth.value || transport.value == "stdio") {
                    Field(
                        stringResource(R.string.mcp_servers_token),
                        token.value, { token.value = it },
                        placeholder = if (initial == null)
                            stringResource(R.string.mcp_servers_token_placeholder)
                        else
                            stringResource(R.string.mcp_servers_token_retained),
                        isPassword = true,
                    )
                } else {
                    Text(stringResource(R.string.mcp_servers_oauth_hint))
                    // The signingIn flag disables this button while the authorize flow runs, so it
                    // cannot start twice.
                    MikaButton(
                        text = signInLabel,
                        onClick = {
                            // The server has to be saved before its authorize flow can run.
                            save()?.let { saved ->
                                signingIn.value = true
                                scope.launch {
                                    // The server is saved first so it has an id the flow can use.
                                    // On success the connection is tested and the done message
                                    // shows in the error line.
                                    store.signInWithOAuth(context, saved.id)
                                        .onSuccess {
                                            store.testConnection(saved)
                                            error.value = signInDoneMsg
                                        }
                                        .onFailure { error.value = it.message }
                                    // This runs after either outcome and turns the button back on.
                                    signingIn.value = false
                                }
                            }
                        },
                        size = ButtonSize.Small,
                        enabled = !signingIn.value,
                    )
                }

                GroupLabel(stringResource(R.string.mcp_servers_section_security))
                ToggleRow(
                    stringResource(R.string.mcp_servers_allow_local),
                    allowLocal.value,
                ) { allowLocal.value = it }
                ToggleRow(
                    stringResource(R.string.mcp_servers_trust_annotations),
                    trustMode.value,
                ) { trustMode.value = it }

                GroupLabel(stringResource(R.string.mcp_servers_section_advanced))
                // Entries are split on commas and trimmed. A blank field is saved as null, which
                // the placeholder describes as all tools.
                Field(
                    stringResource(R.string.mcp_servers_allowed_tools),
                    allowedTools.value, { allowedTools.value = it },
                    placeholder = "tool1, tool2  (blank = all)",
                )

                if (testing.value) {
                    Text(stringResource(R.string.mcp_servers_testing))
                }

                // This line shows save, test and sign-in failures, and also the sign-in success
                // message.
                error.value?.let {
                    Text(
                        it,
                        Modifier.padding(top = 8.dp, start = 16.dp, end = 16.dp),
                    )
                }
                if (initial != null) {
                    // Delete appears only for a dialog opened on an existing server. It removes
                    // that server by its id and closes the dialog.
                    TextButton(onClick = { store.remove(initial.id); onClose() }) {
                        Text(stringResource(R.string.mcp_servers_delete))
                    }
                }
            }
        },
        confirmButton = {
            MikaButton(
                text = if (savedId.value != null)
                        stringResource(R.string.common_save)
                    else
                        stringResource(R.string.common_add),
                onClick = {
                    if (save() != null) onClose()
                },
                size = ButtonSize.Small,
                enabled = name.value.isNotBlank()
                    && (transport.value == "stdio"
                        || url.value.isNotBlank()
                        || savedId.value != null),
            )
        },
        dismissButton = {
            TextButton(
                onClick = {
                    // Save, then run a connection test against the saved config.
                    save()?.let { saved ->
                        testing.value = true
                        // The test runs against the config just saved. Only a failure writes to
                        // the error line, and the testing text hides once the test returns.
                        scope.launch {
                            store.testConnection(saved)
                                .onFailure { error.value = it.message }
                            testing.value = false
                        }
                    }
                },
            ) {
                // Test also saves first, so a new server is added before it is tested.
                Text(stringResource(R.string.mcp_servers_test))
            }
        },
    )
}

/**
 * Draws a checkbox with its label. It is used both for single choices among transports and for
 * on-off options.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Only the checkbox handles taps; the label text is not clickable.
        Checkbox(checked = checked, onCheckedChange = onToggle)
        Text(label, Modifier.padding(start = 4.dp))
    }
}
