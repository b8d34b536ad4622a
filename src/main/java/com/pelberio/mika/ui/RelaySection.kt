/*
 * Shows the phone-side relay settings. RelaySection collects the runtime's relay config and
 * connection state, then turns each user action into a suspend call on the runtime. Those calls
 * run on the IO dispatcher, one at a time. RelayControls draws a pairing form until the relay is
 * paired. After pairing it shows the status, switches, copy actions and an unpair dialog. The busy
 * and failed flags link the two: busy locks the inputs while an action runs, and failed shows an
 * error note until the next action starts.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.ui.components.MikaSwitch

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.KeyboardType
import com.pelberio.mika.core.remote.RelayGateway
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.mcp.McpRuntime
import com.pelberio.mika.settings.RelayConfig
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.RowActions
import com.pelberio.mika.ui.theme.AppShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.text.removeSuffix

@Composable
fun RelaySection(runtime: McpRuntime, toolNames: Boolean, onCopy: (String) -> Unit) {
    // Each new config or state value from the runtime's flows recomposes the section, so the
    // result of an action shows up without any manual refresh.
    val config by runtime.relaySettings.config.collectAsState()
    val state by runtime.relayState.collectAsState()
    val scope = rememberCoroutineScope()
    // Remembered across recompositions, and one flag for every callback, so a running pair call
    // also blocks toggles and copy actions.
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Runs a relay action on the IO dispatcher; ignored while another one is still running.
    fun change(action: suspend () -> Unit) {
        if (busy.value) return
        // Clearing failed here hides the error note left by an earlier action as soon as a new one
        // starts.
        busy.value = true; failed.value = false
        scope.launch {
            // Cancellation is rethrown so that a cancelled scope, for example when the composable
            // leaves the screen, is not shown as a failure. Any other exception sets failed, and
            // finally always clears busy.
            try { withContext(Dispatchers.IO) { action() } } catch (e: CancellationException) { throw e } catch (_: Exception) { failed.value = true } finally { busy.value = false }
        }
    }
    RelayControls(
        config = config,
        state = state,
        busy = busy.value,
        failed = failed.value,
        onPair = { url, code -> change { runtime.pairRelay(url, code) } },
        onEnabled = { enabled -> change { runtime.setRelayEnabled(enabled) } },
        onUnpair = { change { runtime.unpairRelay() } },
        onCopyAddress = { config.gateway?.let { onCopy(RelayGateway.parse(it).newBuilder().encodedPath(if (toolNames) "/mcp" else "/").build().toString()) } },
        onCopyConfig = { change {
            // A new token is made on every copy, so each pasted config carries a fresh token.
            val token = runtime.regenerateToken()
            val url = RelayGateway.parse(config.gateway).newBuilder().encodedPath(if (toolNames) "/mcp" else "/").build().toString()
            val prompt = if (toolNames) McpRuntime.clientConfig(url, token) else "mika connect --url $url --token $token"
            // The action runs on IO, so the clipboard callback is switched back to Main.
            withContext(Dispatchers.Main) { onCopy(prompt) }
        }},
        toolNames = toolNames,
        onReissue = { change {
            // Copies the bare token, with no URL around it.
            val token = runtime.regenerateToken()
            withContext(Dispatchers.Main) { onCopy(token) }
        }},
        onAutoConnect = { enabled -> change { runtime.relaySettings.setAutoConnect(enabled) } },
        onDeviceAccess = { on -> change { setRelayDeviceAccessAction(runtime, on) } },
    )
}

@Composable
fun RelayControls(
    config: RelayConfig,
    state: RelayState,
    busy: Boolean,
    failed: Boolean,
    onPair: (String, String) -> Unit,
    onEnabled: (Boolean) -> Unit,
    onUnpair: () -> Unit,
    onCopyAddress: () -> Unit,
    onCopyConfig: () -> Unit,
    toolNames: Boolean = true,
    onReissue: () -> Unit = {},
    onAutoConnect: (Boolean) -> Unit = {},
    onDeviceAccess: (Boolean) -> Unit = {},
) {
    // Form text is local to this composable; edits are dropped while busy and input is truncated
    // to 2048 and 64 characters.
    val gateway = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val confirmUnpair = remember { mutableStateOf(false) }
    if (!config.paired) {
        GroupCard { ListRow(MikaIcons.link, stringResource(R.string.relay_pair_title), stringResource(R.string.relay_pair_sub), showChevron = true)
            InputRow(stringResource(R.string.relay_gateway), gateway.value, { if (!busy) gateway.value = it.take(2048) }, "https://mika.example.com", keyboardType = KeyboardType.Uri, modifier = Modifier.testTag("relay-gateway"))
            InputRow(stringResource(R.string.relay_code), code.value, { if (!busy) code.value = it.take(64) }, stringResource(R.string.relay_code_hint), masked = true, keyboardType = KeyboardType.Password, modifier = Modifier.testTag("relay-code"))
            // Sends the fields exactly as typed; nothing is trimmed or checked here.
            RowActions { OutlinedButton(onClick = { onPair(gateway.value, code.value) }, enabled = !busy, shape = AppShapes.PillShape) { Text(stringResource(R.string.relay_pair), color = MikaTheme.colors.accent) } } }
    } else {
        // The order of checks matters: a disabled relay shows "disabled" whatever the state is,
        // and any state not listed here falls through to "connecting".
        val statusRes = when {
            !config.enabled -> R.string.relay_disabled
            state == RelayState.Online -> R.string.relay_online
            state == RelayState.Unauthorized -> R.string.relay_unauthorized
            state == RelayState.Incompatible -> R.string.relay_incompatible
            state == RelayState.Offline -> R.string.relay_offline
            else -> R.string.relay_connecting
        }
        GroupCard {
            ListRow(MikaIcons.link, stringResource(statusRes), showChevron = config.enabled)
            val toggleDesc = stringResource(R.string.relay_enable)
            ListRow(MikaIcons.link, toggleDesc, stringResource(R.string.relay_enable_sub), showChevron = false, onClick = {}) {
                // Changes are dropped while busy. clearAndSetSemantics replaces the switch's own
                // semantics with the row title, so a screen reader reads out that label.
                MikaSwitch(config.enabled, { if (!busy) onEnabled(it) }, modifier = Modifier.clearAndSetSemantics { contentDescription = toggleDesc }.testTag("relay-enabled"))
            }
            val connDesc = stringResource(R.string.relay_auto_connect)
            val autoConnect = config.autoConnect
            ListRow(MikaIcons.link, connDesc, stringResource(R.string.relay_auto_connect_sub), showChevron = false, onClick = {}) {
                MikaSwitch(autoConnect, { if (!busy) onAutoConnect(it) }, modifier = Modifier.clearAndSetSemantics { contentDescription = connDesc }.testTag("relay-auto-connect"))
            }
            // The device tools and endpoint are served through the gateway only while this is on.
            ListRow(MikaIcons.phone, stringResource(R.string.relay_device_access), stringResource(R.string.relay_device_access_sub)) {
                // The returned content is called with the row's receiver scope.
                RelayDeviceAccessRowContent(config, onDeviceAccess, busy)(this)
            }
            ListRow(MikaIcons.link, stringResource(R.string.relay_gateway), config.gateway, showChevron = true, onClick = onCopyAddress)
            // The format argument is "CLI" when toolNames is set, otherwise "APP".
            val cfgTitle = stringResource(R.string.remote_config_code_title, if (toolNames) "CLI" else "APP")
            val cfgSub = if (toolNames) stringResource(R.string.remote_config_code_cli_desc) else stringResource(R.string.remote_config_code_app_desc)
            ListRow(MikaIcons.copy, cfgTitle, cfgSub, showChevron = true, onClick = onCopyConfig)
            ListRow(MikaIcons.scan, stringResource(R.string.relay_reissue), showChevron = true, onClick = onReissue)
            // Only opens the confirmation; the actual unpair happens in the dialog's confirm
            // button.
            ListRow(MikaIcons.delete, stringResource(R.string.relay_unpair), showChevron = false, onClick = { confirmUnpair.value = true })
        }
        if (!toolNames) {
            val cli = "mika connect --url ${config.gateway!!.removeSuffix("/")} --token-file /path/to/token"
            CommandText(cli)
        }
        FooterNote(stringResource(if (toolNames) R.string.relay_client_help else R.string.relay_cli_help))
    }
    // The intro note appears whether or not the relay is paired.
    FooterNote(stringResource(R.string.relay_intro))
    if (failed) FooterNote(stringResource(R.string.relay_failed))
    if (confirmUnpair.value) {
        MikaDialog(
            onDismissRequest = { confirmUnpair.value = false },
            title = { Text(stringResource(R.string.relay_unpair)) },
            text = { Text(stringResource(R.string.relay_unpair_confirm)) },
            confirmButton = { TextButton({ confirmUnpair.value = false; onUnpair() }) { Text(stringResource(R.string.relay_unpair), color = MikaTheme.colors.bad) } },
            dismissButton = { TextButton({ confirmUnpair.value = false }) { Text(stringResource(R.string.relay_cancel), color = MikaTheme.colors.ink2) } },
        )
    }
}
