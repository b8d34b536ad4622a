package com.pelberio.mika.cap.phone.setup

import android.content.Context
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.a11y.SystemPickers
import com.pelberio.mika.core.shell.BuiltinShellControl
import com.pelberio.mika.core.shell.PairingDiscovery
import com.pelberio.mika.core.shell.PairingScreen
import com.pelberio.mika.core.shell.PairingScreenReading
import com.pelberio.mika.core.shell.PhoneSetupFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/**
 * Reads the pairing code off the system settings app's pairing window and
 * pairs with it once `PairingScreen.attempt` yields a pairing.
 */
object PairingCodeReader {
    private const val TAG = "MikaPairing"

    /** Wait after a window change before reading it. */
    private const val SETTLE_MS = 300L

    suspend fun run(context: Context, control: BuiltinShellControl, coordinator: PairingCoordinator) {
        val settings = SystemPickers.settingsPackage(context.packageManager)
        if (settings == null) {
            Log.w(TAG, "no system settings app found; not reading the code")
            return
        }
        // Codes already tried, so the same code is not paired twice.
        val tried = mutableSetOf<String>()
        // Holds the last logged summary, so the log gets a line only when what is seen changes,
        // not on every event.
        var last: String? = null
        // collectLatest cancels the reading loop below whenever the accessibility instance
        // changes, so a stopped or restarted service is never read again.
        ScreenAccessibility.instance.collectLatest { a11y ->
            if (a11y == null) {
                // Not an error: the fallback, a code in the notification, is there.
                Log.i(TAG, "accessibility not running; the code goes through the notification")
                return@collectLatest
            }
            Log.i(TAG, "reading the pairing window of $settings")
            a11y.eventsFor(0)
                .filter { it.packageName?.toString() == settings }
                .map {}
                .onStart { emit(Unit) } // the window may already be open
                .conflate()
                .collect {
                    // Together with conflate, any events that arrive during this wait or the read
                    // collapse into a single later read, not one read per event.
                    delay(SETTLE_MS)
                    val discovered = control.pairingDiscovery.value is PairingDiscovery.Found
                    val status = PhoneSetupFlow.effectiveStatus(
                        control.status.value, coordinator.repairing.value,
                    )
                    val windows = readings(a11y, settings)
                    val hasCode = windows.any { it.code != null }
                    val port = windows.firstNotNullOfOrNull { it.port }
                    val summary = "${windows.size} window(s), code $hasCode, port $port, port found $discovered, status $status"
                    if (summary != last) {
                        Log.i(TAG, "saw $summary")
                        last = summary
                    }
                    // The first window that yields an attempt wins, and its code and port are used
                    // together.
                    val attempt = windows.firstNotNullOfOrNull {
                        PairingScreen.attempt(it, discovered, status, tried)
                    }
                    if (attempt == null) return@collect
                    Log.i(TAG, "read a code from the screen; pairing")
                    // The code is recorded before pairing, so a failed or slow pair is not retried
                    // with the same code on the next window event.
                    tried.add(attempt.code)
                    coordinator.pair(attempt.code, attempt.port)
                }
        }
    }

    /** Readings from every window of the settings app on the display, not only the focused one. */
    internal fun readings(service: ScreenAccessibility, settings: String): List<PairingScreenReading> =
        service.windowsOn(0).mapNotNull { window ->
            val root = runCatching { window.root }.getOrNull() ?: return@mapNotNull null
            // Windows of other apps on the display are skipped by their root's package.
            if (root.packageName?.toString() != settings) null
            else PairingScreen.read(texts(root))
        }

    /** Visible text of a window, breadth-first and capped at [MAX_NODES] nodes. */
    private fun texts(root: AccessibilityNodeInfo): List<String> {
        val found = mutableListOf<String>()
        val queue = ArrayDeque(listOf(root))
        var read = 0
        // Every visited node counts toward the cap, text or not, so a large tree stops after 400
        // nodes, with the rest still queued.
        while (queue.isNotEmpty() && read < MAX_NODES) {
            read++
            val node = queue.removeFirst()
            node.text?.toString()?.takeIf { it.isNotBlank() }?.let { found.add(it) }
            for (index in 0 until node.childCount) {
                node.getChild(index)?.let(queue::add)
            }
        }
        return found
    }

    private const val MAX_NODES = 400
}
