package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.access.AppAccessPolicy
import com.pelberio.mika.core.visual.FrameGrid
import kotlin.collections.emptyList
import kotlin.collections.emptyMap
import kotlinx.coroutines.delay

/**
 * Port onto the device screen: snapshots, input actions, app launching and waiting.
 * Optional capabilities have defaults that report them as unsupported.
 */
interface ScreenPort {
    suspend fun snapshot(): ScreenSnapshot

    /** The current screen; defaults to a real [snapshot]. */
    suspend fun peek(): ScreenSnapshot = snapshot()

    /** App access policy applied by this port; allows everything by default. */
    val appAccess: AppAccessPolicy get() = AppAccessPolicy.ALLOW

    suspend fun listApps(): List<Pair<String, String>>

    /** Installed copies of apps across users; none by default. */
    suspend fun appCopies(): List<AppCopy> = emptyList()

    /** After-task marks; null by default. */
    val afterTask: AfterTaskMarks? get() = null

    suspend fun tapRef(ref: String, snapshotId: String): ActionResult

    /** Tap at (x, y) in the 0–999 normalized grid; no ref needed. */
    suspend fun tapXY(x: Int, y: Int): ActionResult

    /** Double-tap at (x, y) on the 0–999 grid. Unsupported by default. */
    suspend fun doubleTapXY(x: Int, y: Int): ActionResult =
        ActionResult.Failed(DOUBLE_TAP_UNSUPPORTED)

    /** Double-tap a ref. Unsupported by default. */
    suspend fun doubleTapRef(ref: String, snapshotId: String): ActionResult =
        ActionResult.Failed(DOUBLE_TAP_UNSUPPORTED)

    /** Gesture along the given paths in normalized coords over [durationMs]. Unsupported by default. */
    suspend fun gesture(paths: List<List<Pair<Int, Int>>>, durationMs: Long): ActionResult =
        ActionResult.Failed("unsupported")

    suspend fun typeText(ref: String?, snapshotId: String?, text: String): ActionResult

    /** Tap (x, y) then type `text` into the focused field; a failed tap is returned as is. */
    suspend fun typeAt(x: Int, y: Int, text: String): ActionResult {
        val tap = tapXY(x, y)
        // Only an Ok tap goes on to typing; otherwise the text would go into whichever field
        // already had focus.
        if (tap !is ActionResult.Ok) return tap
        return typeText(null, null, text)
    }

    suspend fun clearText(ref: String?, snapshotId: String?): ActionResult

    /** Tap (x, y) then clear its text — canvas counterpart of [clearText]. */
    suspend fun clearAt(x: Int, y: Int): ActionResult {
        val tap = tapXY(x, y)
        // As in typeAt, a failed tap stops here so that no other field is cleared.
        if (tap !is ActionResult.Ok) return tap
        return clearText(null, null)
    }

    suspend fun scroll(ref: String?, snapshotId: String?, down: Boolean): ActionResult

    /**
     * Without a duration, DEFAULT_SWIPE_MS (400 ms) is used.
     */
    suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long = DEFAULT_SWIPE_MS): ActionResult

    /** Set a wheel picker to [value]. Unsupported by default. */
    suspend fun setWheel(ref: String, snapshotId: String, value: String): WheelOutcome =
        WheelOutcome(false, null, null, 0, "none", "unsupported")

    suspend fun back(): ActionResult

    suspend fun pressKey(keyCode: Int): ActionResult

    /** System dialog action. Unsupported backends fail. */
    suspend fun systemAction(action: SystemAction): SystemActionResult =
        SystemActionResult(ActionResult.Failed("unsupported"))

    /**
     * Wait up to [timeoutMs] for the screen to change; `true` on a change, `false` on timeout.
     * The default just sleeps for the timeout and reports no change.
     */
    suspend fun awaitChange(timeoutMs: Long): Boolean {
        // A negative timeout is treated as zero, so the call returns at once and reports no
        // change.
        delay(timeoutMs.coerceAtLeast(0))
        return false
    }

    /** Next screen event of [kind] for [packageName], or null on timeout. Null by default. */
    suspend fun nextEvent(kind: String, packageName: String?, timeoutMs: Long): ScreenEvent? = null

    /**
     * Collect matching events until [durationMs] elapses or [maxEvents] are seen.
     * The default returns at most the single event from [nextEvent].
     */
    suspend fun watchEvents(kind: String, packageName: String?, durationMs: Long, maxEvents: Int): List<ScreenEvent> =
        listOfNotNull(nextEvent(kind, packageName, durationMs))

    /** Wait until the app is free to use. Unsupported by default. */
    suspend fun awaitAppFree(packageName: String, userId: Int?, timeoutMs: Long): AppWait = AppWait.Unsupported

    /**
     * No screen is reported as protected unless the backend overrides this.
     */
    suspend fun isProtected(): Boolean = false

    /**
     * Does nothing by default; a check only applies where a backend overrides it.
     */
    suspend fun checkAppAccess() {}

    /** Screen check result; null by default. */
    suspend fun checkScreen(): ScreenCheck? = null

    /**
     * Empty by default, so no other profiles are reported.
     */
    suspend fun otherProfiles(): Map<String, List<String>> = emptyMap()

    suspend fun openApp(packageName: String, cold: Boolean = false): ActionResult

    /**
     * Opening a copy for a specific user fails as unsupported unless a backend overrides it.
     */
    suspend fun openAppCopy(packageName: String, userId: Int, cold: Boolean = false): ActionResult =
        ActionResult.Failed("unsupported")

    /** Open [uri] with the given intent [action] in [packageName]. Unsupported by default. */
    suspend fun openLink(action: String?, uri: String?, packageName: String?): ActionResult =
        ActionResult.Failed("unsupported")

    /** Share [text] to [packageName]. Unsupported by default. */
    suspend fun shareText(packageName: String, text: String): ActionResult =
        ActionResult.Failed("unsupported")

    /**
     * Null by default, like readVisibleText and frameGrid below; callers must handle a null
     * result.
     */
    suspend fun systemCommand(command: String): SystemCommandResult? = null

    suspend fun readVisibleText(): List<VisibleTextLine>? = null

    suspend fun frameGrid(): FrameGrid? = null

    suspend fun screenshotPng(): ByteArray

    /** Idle scroll by [fraction]; `false` when the backend doesn't support it. */
    suspend fun idleScroll(fraction: Double): Boolean = false

    suspend fun waitStable(timeoutMs: Long): Boolean

    /**
     * Returning false by default looks the same as a timeout, so callers cannot tell an
     * unsupported condition from an unmet one.
     */
    suspend fun waitFor(condition: String, value: String?, timeoutMs: Long): Boolean = false
}
