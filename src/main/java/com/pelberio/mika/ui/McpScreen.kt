/*
 * Renders the page that guides connecting a computer client to the app over USB, the local network
 * or a relay. McpScreen collects the runtime's state flows and loads the token and local addresses
 * on the IO dispatcher. While any transport is on, it refreshes addresses and activity every two
 * seconds. It then passes a ComputerAccessUi snapshot and callbacks into ComputerAccessPage. That
 * page holds only selection state, and its guide composables just read the snapshot and report
 * back through onCopy or the enable callbacks. Token regeneration goes through a confirmation
 * dialog owned by McpScreen.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.core.mcp.McpUsb
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.core.remote.RemoteActivity
import com.pelberio.mika.mcp.McpRuntime
import com.pelberio.mika.mcp.McpServerState
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.RowActions
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Stateful entry point that binds McpRuntime to the stateless ComputerAccessPage and owns the
 * token, addresses, activity and confirm-dialog state.
 */
@Composable
fun McpScreen(runtime: McpRuntime, onBack: () -> Unit) {
    val context = LocalContext.current
    val enabled by runtime.settings.enabled.collectAsState()
    val usbEnabled by runtime.usb.enabled.collectAsState()
    val relaySettings by runtime.relaySettings.config.collectAsState()
    val relayState by runtime.relayState.collectAsState()
    val server by runtime.state.collectAsState()
    // remember has no keys, so the USB command is computed once and kept for as long as this
    // screen stays in composition.
    val usbCommand = remember { runtime.usbCommand() }
    var addresses by remember { mutableStateOf<List<String>>(emptyList()) }
    var activity by remember { mutableStateOf(RemoteActivity()) }
    var token by remember { mutableStateOf<String?>(null) }
    var confirmRegenerate by remember { mutableStateOf(false) }

    // The effect restarts, cancelling any running poll loop, whenever network, USB, relay-enabled
    // or relay-paired changes. The token loads only when the network server is on or the relay is
    // paired; otherwise it is cleared to null, so USB alone never shows a token.
    LaunchedEffect(enabled, usbEnabled, relaySettings.enabled, relaySettings.paired) {
        token = if (enabled || relaySettings.paired) {
            with(Dispatchers) { withContext(IO) { loadToken(runtime) } }
        } else {
            null
        }
        // Addresses are cleared when the network is off, even though the loop below may keep
        // running for USB or relay.
        if (!enabled) addresses = emptyList()
        // With every transport off there is nothing to poll, so activity is reset to its default
        // and the effect ends here.
        if (!enabled && !usbEnabled && !relaySettings.enabled) {
            activity = RemoteActivity()
            return@LaunchedEffect
        }
        // Poll local addresses and request activity every two seconds while any transport is on.
        while (true) {
            if (enabled) addresses = with(Dispatchers) { withContext(IO) { loadAddresses() } }
            // runtime.activity is read as a plain value, not collected, so the status only changes
            // at each poll.
            activity = runtime.activity
            delay(2_000)
        }
    }
    // A listening server reports the port it actually bound; otherwise the configured setting is
    // shown.
    val port = (server as? McpServerState.Listening)?.port ?: runtime.settings.port
    ComputerAccessPage(
        ui = ComputerAccessUi(
            server = server,
            networkEnabled = enabled,
            usbEnabled = usbEnabled,
            port = port,
            activity = activity,
            addresses = addresses,
            token = token,
            usbCommand = usbCommand,
            relayEnabled = relaySettings.enabled,
            relayState = relayState
        ),
        onBack = onBack,
        onUsbEnabled = runtime::setUsbEnabled,
        onNetworkEnabled = runtime::setEnabled,
        onCopy = { copy(context, it) },
        onRegenerate = { confirmRegenerate = true },
        deviceSettings = { DeviceAccessSection(runtime.device.settings) },
        relayGuide = { usesMcp -> RelaySection(runtime, usesMcp) { copy(context, it) } }
    )
    // Confirming closes the dialog and stores the new token returned by regenerateToken so the
    // page shows it at once; cancel and dismiss only close it.
    if (confirmRegenerate) {
        MikaDialog(
            onDismissRequest = { confirmRegenerate = false },
            title = { Text(stringResource(R.string.mcp_confirm_regenerate)) },
            text = { Text(stringResource(R.string.mcp_confirm_regenerate_text)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRegenerate = false
                        token = runtime.regenerateToken()
                    }
                ) { Text(stringResource(R.string.mcp_regenerate)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRegenerate = false }) { Text(stringResource(R.string.action_cancel)) }
            }
        )
    }
}

/**
 * When relayGuide is null, the relay transport option is left out entirely; when it is present it
 * receives true if the MCP client is selected.
 */
@Composable
fun ComputerAccessPage(
    ui: ComputerAccessUi,
    onBack: () -> Unit,
    onUsbEnabled: (Boolean) -> Unit,
    onNetworkEnabled: (Boolean) -> Unit,
    onCopy: (String) -> Unit,
    onRegenerate: () -> Unit,
    deviceSettings: @Composable () -> Unit,
    relayGuide: @Composable ((Boolean) -> Unit)? = null
) {
    // Index 0 is CLI / Skill and 1 is MCP, matching the order of the options list below.
    var selectedClient by remember { mutableStateOf(0) }
    // Index 0 is USB, 1 is network and 2 is relay; 2 only exists when relayGuide is provided.
    var selectedTransport by remember { mutableStateOf(0) }
    val showAdvanced = remember { mutableStateOf(false) }
    PageScaffold(title = stringResource(R.string.mcp_title), onBack = onBack) {
        ConnectionStatus(ui)
        GroupLabel(stringResource(R.string.mcp_choose_client))
        SegmentedControl(
            options = listOf("CLI / Skill", "MCP"),
            selectedIndex = selectedClient,
            onSelect = { selectedClient = it },
            testTags = listOf("computer-cli", "computer-mcp"),
            modifier = Modifier.padding(bottom = 12.dp)
        )
        GroupLabel(stringResource(R.string.mcp_choose_transport))
        val hasRelay = relayGuide != null
        // The relay entry is appended last so its index is 2. The testTags list is built in the
        // same order and must stay aligned with these options.
        val transportItems = listOf(
            stringResource(R.string.mcp_transport_usb),
            stringResource(R.string.mcp_transport_network)
        ) + if (hasRelay) listOf(stringResource(R.string.relay_transport)) else emptyList()
        SegmentedControl(
            options = transportItems,
            selectedIndex = selectedTransport,
            onSelect = { selectedTransport = it },
            testTags = listOf("computer-usb", "computer-network") +
                if (hasRelay) listOf("computer-remote") else emptyList(),
            modifier = Modifier.padding(bottom = 12.dp)
        )
        // For the CLI client, the install step is shown above whichever transport guide follows.
        if (selectedClient == 0) CliInstallGuide(onCopy)
        // Branches are checked in order: relay, then network, then USB. USB splits by client, with
        // CLI getting the plain connect step and MCP getting the three-step USB guide.
        when {
            selectedTransport == 2 -> relayGuide?.invoke(selectedClient == 1)
            selectedTransport == 1 -> NetworkGuide(ui, selectedClient == 1, onNetworkEnabled, onCopy)
            selectedClient == 0 -> GuideStep(
                stringResource(R.string.mcp_cli_connect),
                stringResource(R.string.mcp_cli_connect_sub),
                stringResource(R.string.mcp_copy_command),
                { onCopy("mika connect") },
                command = "mika connect"
            )
            else -> McpUsbGuide(ui, onCopy)
        }
        // showAdvanced is passed as a MutableState so the row itself can toggle it.
        GroupCard { AdvancedRowContent(showAdvanced) }
        if (showAdvanced.value) {
            GroupCard { ConnectionRowsContent(ui, onUsbEnabled, onNetworkEnabled) }
            FooterNote(stringResource(R.string.mcp_port_detail, ui.port))
            // The token section appears only while network or relay is on; with USB alone it is
            // hidden.
            if (ui.networkEnabled || ui.relayEnabled) {
                GroupLabel(stringResource(R.string.mcp_token))
                GroupCard { TokenRowContent(ui, onCopy, onRegenerate) }
            }
            deviceSettings()
        }
    }
}

/**
 * Derives one status row from all transports: a title chosen by priority, a hint and a color tone.
 */
@Composable
private fun ConnectionStatus(ui: ComputerAccessUi) {
    val enabled = ui.networkEnabled || ui.usbEnabled || ui.relayEnabled
    // Either a listening local server or an online relay counts as ready to receive requests.
    val listening = ui.server is McpServerState.Listening || ui.relayState == RelayState.Online
    val lastRequestAtMs = ui.activity.lastRequestAtMs
    val received = enabled && listening && lastRequestAtMs != null
    // Here relayEnabled means the relay is the only transport on, and only then do relay-specific
    // titles apply.
    val relayEnabled = ui.relayEnabled && !ui.networkEnabled && !ui.usbEnabled
    // When the relay is the sole transport, a local server failure is ignored unless the relay
    // state is Off.
    val error = (ui.server as? McpServerState.Failed)?.takeIf { !relayEnabled || ui.relayState == RelayState.Off }
    // The first matching branch wins. For example, network on with a Failed server shows the
    // failure title even if a request time exists.
    val title = when {
        !enabled -> stringResource(R.string.mcp_access_off)
        error != null -> stringResource(R.string.mcp_failed, error.message)
        relayEnabled && ui.relayState == RelayState.Incompatible -> stringResource(R.string.relay_incompatible)
        relayEnabled && ui.relayState == RelayState.Unauthorized -> stringResource(R.string.relay_unauthorized)
        relayEnabled && ui.relayState == RelayState.Offline -> stringResource(R.string.relay_offline)
        // Any other relay state that is not Online is shown as connecting.
        relayEnabled && ui.relayState != RelayState.Online -> stringResource(R.string.relay_connecting)
        // An Off server reads as starting only when the relay is not the sole transport.
        ui.server is McpServerState.Off && !relayEnabled -> stringResource(R.string.mcp_starting)
        received -> stringResource(R.string.mcp_request_received)
        else -> stringResource(R.string.mcp_waiting)
    }
    // received already requires lastRequestAtMs to be non-null, so the !! below cannot throw.
    val hint = if (received) {
        stringResource(R.string.mcp_last_request, lastRequestAtMs!!.clock())
    } else {
        stringResource(R.string.mcp_follow_steps)
    }
    GroupCard(Modifier.testTag("computer-status")) {
        ListRow(
            icon = if (received) MikaIcons.check else MikaIcons.desktop,
            title = title,
            subtitle = hint,
            tone = when {
                // The error tone takes precedence over the success tone.
                error != null && enabled -> TileTone.Bad
                received -> TileTone.Ok
                else -> TileTone.Neutral
            }
        )
    }
}

@Composable
private fun CliInstallGuide(onCopy: (String) -> Unit) {
    // The prompt is resolved here because stringResource is composable and cannot be called inside
    // the onClick lambda.
    val prompt = stringResource(R.string.mcp_cli_install_prompt)
    GuideStep(
        stringResource(R.string.mcp_cli_install),
        stringResource(R.string.mcp_cli_install_sub),
        stringResource(R.string.mcp_copy_install),
        { onCopy(prompt) }
    )
}

@Composable
private fun McpUsbGuide(ui: ComputerAccessUi, onCopy: (String) -> Unit) {
    GuideStep(
        stringResource(R.string.mcp_usb_start),
        stringResource(R.string.mcp_usb_start_sub),
        stringResource(R.string.mcp_copy_command),
        { onCopy(ui.usbCommand) },
        command = ui.usbCommand
    )
    // The forward command is built from ui.port, so it follows the port the server actually bound.
    val forwardCommand = McpUsb.forward(ui.port)
    GuideStep(
        stringResource(R.string.mcp_usb_forward),
        stringResource(R.string.mcp_usb_forward_sub),
        stringResource(R.string.mcp_copy_command),
        { onCopy(forwardCommand) },
        command = forwardCommand
    )
    // Resolved outside the click lambda for the same reason as the install prompt, with the port
    // filled in.
    val instructions = stringResource(R.string.mcp_usb_client_instructions, ui.port)
    GuideStep(
        stringResource(R.string.mcp_usb_client),
        stringResource(R.string.mcp_usb_client_sub),
        stringResource(R.string.mcp_copy_instructions),
        { onCopy(instructions) }
    )
}

/**
 * While the network is off, this shows only a single enable step and returns.
 */
@Composable
private fun NetworkGuide(
    ui: ComputerAccessUi,
    mcp: Boolean,
    onNetworkEnabled: (Boolean) -> Unit,
    onCopy: (String) -> Unit
) {
    // The user's choice is remembered across recompositions but checked against the current
    // address list below.
    var selectedAddress by remember { mutableStateOf<String?>(null) }
    val previewConfig = remember { mutableStateOf(false) }
    if (!ui.networkEnabled) {
        GuideStep(
            stringResource(R.string.mcp_network_enable),
            stringResource(R.string.mcp_network_scope),
            stringResource(R.string.mcp_network_enable_action),
            { onNetworkEnabled(true) }
        )
        return
    }
    // If the chosen address has left the list, or none was chosen, the first address is used; with
    // an empty list, address is null.
    val address = selectedAddress?.takeIf { it in ui.addresses } ?: ui.addresses.firstOrNull()
    GroupLabel(stringResource(if (mcp) R.string.mcp_network_address_step else R.string.mcp_address))
    GroupCard {
        if (ui.addresses.isEmpty()) {
            ListRow(MikaIcons.link, stringResource(R.string.mcp_no_address))
        }
        // MCP labels use McpRuntime.url, while CLI labels use a plain http URL with the same host
        // and port.
        ui.addresses.forEachIndexed { i, candidate ->
            RadioRow(
                label = if (mcp) McpRuntime.url(candidate, ui.port) else "http://$candidate:${ui.port}",
                selected = candidate == address,
                onClick = { selectedAddress = candidate },
                first = i == 0
            )
        }
    }
    FooterNote(stringResource(R.string.mcp_address_foot))
    if (!mcp) {
        // The command is null when there is no address, so no command text is drawn;
        // NetworkCopyButtons still receives the null.
        val command = address?.let { "mika connect --url http://$it:${ui.port} --token-file /path/to/token" }
        GroupCard {
            ListRow(
                MikaIcons.code,
                stringResource(R.string.mcp_cli_connect),
                stringResource(R.string.mcp_cli_network_sub),
            )
            command?.let { CommandText(it) }
            RowActions { NetworkCopyButtons(command, ui, onCopy) }
        }
        FooterNote(stringResource(R.string.mcp_cli_connection_check))
        // The CLI path ends here, and everything below is the MCP client configuration step.
        return
    }
    GroupCard {
        ListRow(
            MikaIcons.code,
            stringResource(R.string.mcp_network_config_step),
            stringResource(R.string.mcp_network_config_sub),
        )
        // Copying the config counts as ready only with an address, a loaded token and a listening
        // server.
        val ready = address != null && ui.token != null && ui.server is McpServerState.Listening
        RowActions { NetworkGuideActions(ready, onCopy, address, ui, previewConfig) }
        if (previewConfig.value) {
            // The preview falls back to an "<address>" placeholder and always uses "<token>", so
            // the real token is never rendered on screen.
            val serverAddress = address?.let { McpRuntime.url(it, ui.port) } ?: "<address>"
            CommandText(
                McpRuntime.clientConfig(serverAddress, "<token>"),
                Modifier.testTag("computer-config-preview")
            )
        }
    }
    FooterNote(stringResource(R.string.mcp_network_verify))
}

/**
 * A card with a title, a body, an optional monospaced command and a single action button.
 */
@Composable
private fun GuideStep(
    title: String,
    body: String,
    buttonText: String,
    onClick: () -> Unit,
    command: String? = null
) {
    GroupCard {
        ListRow(icon = null, title = title, subtitle = body)
        command?.let { CommandText(it) }
        RowActions { GuideStepButtonContent(buttonText, onClick) }
    }
}

/**
 * Monospaced, full-width text used for every command and config snippet on this page.
 */
@Composable
fun CommandText(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = MikaTheme.colors.ink,
        fontSize = 14.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = 20.sp,
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

/**
 * Formats epoch milliseconds as 24-hour HH:mm:ss in the device time zone; for example, 0 shows
 * 00:00:00 when the zone is UTC.
 */
private fun Long.clock() = DateTimeFormatter.ofPattern("HH:mm:ss")
    .format(Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()))

/**
 * Puts the text on the clipboard as a plain-text clip, then confirms with a short toast.
 */
private fun copy(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("Mika", text))
    Toast.makeText(context, context.getString(R.string.mcp_copied), Toast.LENGTH_SHORT).show()
}
