package com.pelberio.mika.cap.phone.shell

import android.content.Context
import com.pelberio.mika.cap.phone.shell.adb.AndroidAdb
import com.pelberio.mika.core.adb.AdbConnectPort
import com.pelberio.mika.core.adb.AdbConnectionException
import com.pelberio.mika.core.adb.ConnectCandidates
import com.pelberio.mika.core.adb.LocalPortScan
import com.pelberio.mika.core.adb.PortCache
import com.pelberio.mika.core.shell.BuiltinShellControl
import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.PairingDiscovery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Starts the shell helper over this phone's own wireless debugging: pairs with the code the user
 * reads off the pairing dialog, connects to adbd on the phone, and runs the helper, which hands
 * its binder to [hub]. [status] is Running for as long as [hub] holds a helper.
 */
class BuiltinShellEngine(
    private val app: Context,
    private val hub: HelperHub,
    scope: CoroutineScope,
    private val scanning: (Boolean) -> Unit,
) : BuiltinShellControl {
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val finder = NsdServiceFinder(app)
    private val lock = Mutex()
    private var manualPort: Int? = null

    private val state = MutableStateFlow(if (paired) BuiltinShellStatus.Connecting else BuiltinShellStatus.NotPaired)

    override val status: StateFlow<BuiltinShellStatus> =
        combine(hub.shell, state) { shell, s -> if (shell != null) BuiltinShellStatus.Running else s }
            .stateIn(scope, SharingStarted.Eagerly, state.value)

    private val discovery = MutableStateFlow<PairingDiscovery>(PairingDiscovery.Idle)
    override val pairingDiscovery: StateFlow<PairingDiscovery> = discovery.asStateFlow()

    override val paired: Boolean get() = prefs.getBoolean(KEY_PAIRED, false)

    override val restart: HelperRestart get() = if (paired) HelperRestart.Wireless else HelperRestart.None

    /** What the last connect or pairing failed with, for diagnostics. */
    @Volatile var lastError: String? = null
        private set

    /** How many ports each source offered on the last connect. */
    @Volatile var lastConnectCandidates: ConnectCandidates? = null
        private set

    private val portCache = object : PortCache {
        override fun load(): Int? = prefs.getInt(KEY_PORT, 0).takeIf { it > 0 }
        override fun save(port: Int) { prefs.edit().putInt(KEY_PORT, port).apply() }
    }

    private val connectPort = AdbConnectPort(
        property = { null },
        finder = finder,
        cache = portCache,
        report = { lastConnectCandidates = it },
        scan = LocalPortScan(),
        manual = { manualPort },
        scanning = scanning,
    )

    /** Looks for the pairing service the pairing dialog announces. */
    suspend fun discoverPairing() {
        discovery.value = PairingDiscovery.Searching
        val port = runCatching { finder.findPorts(PAIRING_SERVICE, DISCOVERY_MS).firstOrNull() }.getOrNull()
        discovery.value = if (port != null) PairingDiscovery.Found(port) else PairingDiscovery.Idle
    }

    /** Pairs with [code] on [port] (or the discovered one, looked for again when none was found yet), then starts the helper. */
    suspend fun pair(code: String, port: Int?) {
        val target = port ?: (discovery.value as? PairingDiscovery.Found)?.port
            ?: run { discoverPairing(); (discovery.value as? PairingDiscovery.Found)?.port }
        if (target == null) {
            fail(BuiltinShellFailure.PairingWindowClosed, BuiltinShellFix.RePair, "no pairing port")
            return
        }
        try {
            withContext(Dispatchers.IO) {
                AndroidAdb.tls(AndroidAdb.pairingIdentity(app)).pair(AdbConnectPort.LOCALHOST, target, code)
            }
        } catch (e: Exception) {
            fail(BuiltinShellFailure.PairingWindowClosed, BuiltinShellFix.RePair, e.message)
            return
        }
        prefs.edit().putBoolean(KEY_PAIRED, true).apply()
        discovery.value = PairingDiscovery.Idle
        start()
    }

    override suspend fun retry() = start()

    override suspend fun selectPairingPort(port: Int) {
        manualPort = port
        start()
    }

    /** Connects to wireless debugging and runs the helper, unless one runs already. */
    suspend fun start() = lock.withLock {
        if (hub.shell.value != null) return@withLock
        if (!paired) {
            state.value = BuiltinShellStatus.NotPaired
            return@withLock
        }
        state.value = BuiltinShellStatus.Connecting
        try {
            val tls = AndroidAdb.tls(AndroidAdb.identity(app))
            val command = HelperLaunch.command(app.applicationInfo.sourceDir, hub.issueLaunchNonce())
            connectPort.connect { host, port -> tls.connect(host, port) }.use { it.shell(command) }
        } catch (e: AdbConnectionException) {
            if (e.reason == AdbConnectionException.Reason.CONNECT_FAILED) {
                lastError = e.message
                state.value = BuiltinShellStatus.WirelessDebuggingOff
            } else {
                fail(BuiltinShellFailure.ConnectFailed, BuiltinShellFix.RePair, e.message)
            }
            return@withLock
        } catch (e: Exception) {
            fail(BuiltinShellFailure.ConnectFailed, BuiltinShellFix.Retry, e.message)
            return@withLock
        }
        if (withTimeoutOrNull(HANDOFF_MS) { hub.shell.filterNotNull().first() } == null) {
            fail(BuiltinShellFailure.Unknown, BuiltinShellFix.Retry, "the helper did not report back")
        }
    }

    private fun fail(reason: BuiltinShellFailure, fix: BuiltinShellFix, message: String?) {
        lastError = message
        state.value = BuiltinShellStatus.Failed(reason, fix)
    }

    /** Forgets the pairing: the next start needs a new code. */
    fun unpair() {
        prefs.edit().clear().apply()
        state.value = BuiltinShellStatus.NotPaired
    }

    private companion object {
        const val PREFS = "builtin_shell"
        const val KEY_PAIRED = "paired"
        const val KEY_PORT = "port"
        const val PAIRING_SERVICE = "_adb-tls-pairing._tcp"
        const val DISCOVERY_MS = 5_000L
        const val HANDOFF_MS = 10_000L
    }
}
