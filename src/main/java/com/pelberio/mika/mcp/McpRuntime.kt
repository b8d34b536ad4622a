package com.pelberio.mika.mcp

import android.content.Context
import android.content.Intent
import android.util.Log
import com.pelberio.mika.core.mcp.McpUsb
import com.pelberio.mika.core.remote.RelayClient
import com.pelberio.mika.core.remote.RelayGateway
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.core.remote.RemoteAccess
import com.pelberio.mika.core.remote.RemoteActivity
import com.pelberio.mika.core.remote.RemoteEndpoints
import com.pelberio.mika.core.remote.RemoteHost
import com.pelberio.mika.core.remote.RemoteTasks
import com.pelberio.mika.core.shell.HelperHandoff
import com.pelberio.mika.device.AndroidDeviceAccess
import com.pelberio.mika.settings.McpSettings
import com.pelberio.mika.settings.McpUsbSettings
import com.pelberio.mika.settings.RelaySettings
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the Wi-Fi/USB computer-access listener, the relay link and their foreground
 * service. [state] is [McpServerState.Listening] while the listener is bound,
 * [McpServerState.Off] when toggled off, or [McpServerState.Failed].
 */
class McpRuntime(
    private val context: Context,
    val settings: McpSettings,
    val usb: McpUsbSettings,
    private val tasks: RemoteTasks,
    val device: AndroidDeviceAccess,
    val relaySettings: RelaySettings,
) {
    @Volatile
    private var host: RemoteHost? = null
    private val _state = MutableStateFlow<McpServerState>(McpServerState.Off)
    val state: StateFlow<McpServerState> = _state.asStateFlow()

    /** Mode the live [host] was started for, so a switch rebuilds the listener. */
    private var hostListen: McpModes.Listen = McpModes.Listen.Off

    private val endpoints =
        RemoteEndpoints(tasks, version = "1.0.0", device = device.access)
    private val relayAccess = RemoteAccess(
        required = { if (relaySettings.config.value.enabled) settings.token() else null },
    )
    private val relay =
        RelayClient(CoroutineScope(SupervisorJob() + Dispatchers.IO), { req ->
            relayAccess.handle(req) { incoming ->
                endpoints.handle(incoming, relaySettings.config.value.deviceAccess)
            }
        })
    private val relayNetwork = RelayNetwork(context, relay::reconnect)

    // A relay left on without auto-connect stays off once Mika starts, until switched on again.
    init { if (relaySettings.config.value.let { it.enabled && !it.autoConnect }) runCatching { relaySettings.setEnabled(false) } }

    /** Live connection state of the relay link, for the Settings status row. */
    val relayState: StateFlow<RelayState> = relay.state

    /**
     * While both the listener and the relay are off, an empty activity is shown instead of stale
     * counts.
     */
    val activity: RemoteActivity
        get() =
            if (active) {
                endpoints.activity.value
            } else {
                RemoteActivity()
            }

    private val active: Boolean
        get() = listen() != McpModes.Listen.Off || relaySettings.config.value.enabled

    /** Pair this phone with a relay gateway via a one-time code. */
    suspend fun pairRelay(gateway: String, code: String) {
        // Throws IllegalStateException while a pairing exists; only one gateway is held at a time.
        if (relaySettings.config.value.paired) error("Unpair the previous gateway first")
        val remote = RelayGateway(RelayGateway.parse(gateway), RelayGateway.http())
        val pairing = remote.pair(code)
        try {
            relaySettings.save(pairing)
        } catch (e: Exception) {
            // The gateway minted a credential that a local save failure leaves us unable to
            // unpair later. Revoke it now (best-effort) so it doesn't linger as an
            // orphaned token on the gateway, and propagate the local error.
            withContext(NonCancellable) {
                // Failures of the revoke are swallowed so that the original save error is the one
                // rethrown.
                runCatching { remote.unpair(pairing.deviceToken) }
            }
            throw e
        }
    }

    fun setRelayDeviceAccess(on: Boolean) { relaySettings.setDeviceAccess(on) }

    /** Flip the relay on/off; [apply] brings the foreground service + connection up or down. */
    fun setRelayEnabled(on: Boolean) {
        // On disable, tear the tunnel down before the setting changes.
        if (!on) {
            relayNetwork.stop()
            relay.stop()
        }
        try {
            relaySettings.setEnabled(on)
        } finally {
            // On disable, reconcile even if saving the setting threw.
            if (!on) apply()
        }
        // On enable, reconcile only after the save succeeded; a throwing save skips apply.
        if (on) apply()
    }

    /** Revoke this device server-side and clear the local pairing. */
    suspend fun unpairRelay() {
        // Disable first so the tunnel is down before the credential is revoked.
        setRelayEnabled(false)
        relaySettings.pairing()?.let { p ->
            val gateway =
                RelayGateway(
                    RelayGateway.parse(p.gateway),
                    RelayGateway.http(),
                )
            // If revocation throws, clear() below is skipped and the local pairing is kept.
            gateway.unpair(p.deviceToken)
        }
        relaySettings.clear()
    }

    /** Current listen mode. Pure derivation of the two persisted switches. */
    fun listen(): McpModes.Listen = McpModes.listen(settings.enabled.value, usb.enabled.value)

    /** Turn computer access on/off and reconcile the service. */
    fun setEnabled(on: Boolean) {
        settings.setEnabled(on)
        apply()
    }

    /** Turn USB access on/off and reconcile the service. */
    fun setUsbEnabled(on: Boolean) {
        if (on) usb.enable() else usb.disable()
        apply()
    }

    /** Reconcile the listener with the persisted modes, starting/stopping the service as needed. */
    private fun apply() {
        if (active) ensureRunning() else {
            // Stopping the service is requested only when neither the listener nor the relay is
            // wanted.
            context.stopService(Intent(context, McpService::class.java))
            _state.value = McpServerState.Off
        }
    }

    /** Start the foreground service while any access is on. */
    fun ensureRunning() {
        if (!active) return
        // startForegroundService can throw when the app is not allowed to start a foreground
        // service at that moment.
        runCatching { context.startForegroundService(Intent(context, McpService::class.java)) }
            .onFailure { cause ->
                Log.w(TAG, "could not start computer access service", cause)
                // Falls back to the exception's class name, and to an empty string when that has
                // none.
                _state.value = McpServerState.Failed(cause.message ?: cause::class.simpleName.orEmpty())
            }
    }

    /**
     * Reconcile the live listener with current settings; start/stop/rebind as needed.
     * Returns true while a listener or the relay is active (so the service stays foreground).
     *
     * Rebinds when the mode changes (e.g. enabling USB while Wi-Fi is already on) so the
     * new interface set + auth take effect immediately.
     */
    @Synchronized
    internal fun sync(): Boolean {
        val want = listen()
        // A live listener bound for a different mode is stopped, then rebound below
        // unless the new mode is Off.
        if (host != null && hostListen != want) stopListener()
        if (want == McpModes.Listen.Off) _state.value = McpServerState.Off
        // The MCP listener's lifetime specifically (the service also keeps running for the relay).
        val mcpLive = want != McpModes.Listen.Off && (host != null || startServer(want))
        if (mcpLive && usb.enabled.value) {
            // Publish only for a live server, whose port is the real bound one.
            // A write failure is logged rather than thrown.
            runCatching { usb.publish(host!!.boundPort) }
                .onFailure { Log.w(TAG, "cannot write USB connection info", it) }
        } else {
            // Any stale connection info is removed whenever USB is off or no server is live.
            usb.unpublish()
        }
        // Keep the relay connected whenever it is enabled and paired, independent of
        // the Wi-Fi mode.
        val relayEnabled = relaySettings.config.value.enabled
        if (relayEnabled) {
            relaySettings.pairing()?.let {
                relayNetwork.start()
                relay.start(it)
            } ?: run {
                // Enabled but unpaired — don't advertise Connected with no tunnel.
                relayNetwork.stop()
                relay.stop()
                // Persisting the disable keeps later syncs from retrying with no pairing.
                relaySettings.setEnabled(false)
            }
        } else {
            relayNetwork.stop()
            relay.stop()
        }
        // Read the setting again because the unpaired branch above may have just switched it off,
        // so an enabled but unpaired relay does not keep the service foreground.
        val relayActive = relayEnabled && relaySettings.config.value.enabled
        return mcpLive || relayActive
    }

    /**
     * host and hostListen are assigned only after start() succeeds, so a failed start leaves host
     * null and the next sync tries again.
     */
    private fun startServer(want: McpModes.Listen): Boolean {
        val privateNetworks = want == McpModes.Listen.PrivateNetworks
        val h =
            RemoteHost(
                tasks = tasks,
                // Only bind the token when computer access is on; clearing the toggle
                // stops new Wi-Fi requests without destroying the saved credential.
                token = { if (settings.enabled.value) settings.token() else null },
                port = settings.port,
                allowAllInterfaces = privateNetworks,
                serverVersion = "1.0.0",
                // Server errors are logged; the listener keeps running.
                onError = { e -> Log.w(TAG, "computer access server error", e) },
                loopbackToken = usb::token,
                device = device.access,
                endpoints = endpoints,
            )
        return try {
            h.start()
            host = h
            hostListen = want
            // Report the bound port, not settings.port, because the two can differ.
            _state.value = McpServerState.Listening(h.boundPort)
            true
        } catch (e: Exception) {
            // Logs the requested port, since nothing was bound.
            Log.w(TAG, "could not listen on port ${settings.port}", e)
            _state.value = McpServerState.Failed(e.message ?: e::class.simpleName.orEmpty())
            false
        }
    }

    /** Stops the relay and the listener; synchronized with [sync]. */
    @Synchronized
    internal fun stopServer() {
        relayNetwork.stop()
        relay.stop()
        stopListener()
    }

    private fun stopListener() {
        host?.stop()
        host = null
        hostListen = McpModes.Listen.Off
        // Only a Listening state is reset, so a Failed state stays visible after the listener
        // stops.
        if (_state.value is McpServerState.Listening) _state.value = McpServerState.Off
    }

    /**
     * Write the single USB handoff script to the app-specific external files
     * directory. Skips the write when the content is already current.
     */
    fun writeUsbScript() {
        val dir = context.getExternalFilesDir(null) ?: return
        val script = File(dir, "connect-computer.sh")
        val path = shortPath(script.absolutePath)
        val usbScript = File(dir, "usb-start.sh").absolutePath
        val connectionFile = File(dir, "mcp-usb.json").absolutePath
        val text =
            McpUsb.script(
                path,
                usbScript,
                connectionFile,
                "${context.packageName}/${McpService::class.java.name}",
                "com.pelberio.mika.mcp.USB_ON",
                "com.pelberio.mika.mcp.USB_OFF",
                settings.port,
            )
        // A missing or unreadable script reads as null, which never equals text, so it is written.
        if (runCatching { script.readText() }.getOrNull() != text) {
            // Atomic replace: write a sibling temp then rename over the script, so a crash
            // mid-write can never leave a truncated script for adb.
            val tmp = File(dir, "${script.name}.tmp")
            tmp.writeText(text)
            // If the rename can't replace the existing script, delete it and retry once.
            if (!tmp.renameTo(script)) {
                script.delete()
                // A second failure throws IllegalStateException and leaves the temp file beside
                // the script.
                check(tmp.renameTo(script)) { "rename failed" }
            }
        }
    }

    /** The exact command the PC should run while the phone is already USB-connected. */
    fun usbCommand(): String {
        val path =
            context.getExternalFilesDir(null)?.let { File(it, "connect-computer.sh").absolutePath }
                ?: "/storage/emulated/0/Android/data/${context.packageName}/files/connect-computer.sh"
        return "adb shell sh " + shortPath(path)
    }

    /** Force the token to rotate now. */
    fun regenerateToken(): String = settings.regenerate()

    /** The application that holds the one runtime [McpService] serves. */
    interface Owner {
        val mcp: McpRuntime
    }

    companion object {
        private const val TAG = "MikaMcp"

        /**
         * This phone's private IPv4 addresses for the config snippet, deduplicated across
         * interfaces. Empty when none is found or the lookup fails.
         */
        fun addresses(): List<String> = runCatching {
            // getNetworkInterfaces can return null; that is treated as no interfaces.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { ni -> runCatching { ni.isUp && !ni.isLoopback }.getOrDefault(false) }
                .flatMap { ni -> ni.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                // Only private LAN addresses go in the config.
                .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress && RemoteAccess.privateAddress(it) }
                .mapNotNull { it.hostAddress }
                .distinct()
        }.getOrDefault(emptyList())

        /** The MCP endpoint URL for [address]. */
        fun url(address: String, port: Int): String = "http://$address:$port/mcp"

        /**
         * The usual `.mcp.json` block for a streamable-HTTP MCP client, with [token]
         * inlined as a bearer header.
         */
        fun clientConfig(url: String, token: String): String = """
            {
              "mcpServers": {
                "mika": {
                  "type": "http",
                  "url": "$url",
                  "headers": { "Authorization": "Bearer $token" }
                }
              }
            }
        """.trimIndent()

        /**
         * The script path as [HelperHandoff.usbCommand] shortens it, without the
         * `adb shell sh ` prefix.
         */
        private fun shortPath(absolutePath: String): String =
            HelperHandoff.usbCommand(absolutePath).removePrefix("adb shell sh ")
    }
}
