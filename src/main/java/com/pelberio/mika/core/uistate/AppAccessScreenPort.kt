package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.access.AppAccessPolicy
import com.pelberio.mika.core.access.AppAccessState
import com.pelberio.mika.core.visual.FrameGrid
import kotlinx.coroutines.delay

/**
 * Decides whether the current foreground app is allowed before reading or
 * controlling it. App Access also guards the Mika UI itself as a protected app.
 * Reads verify the snapshot they captured; other calls are checked before
 * dispatch and again after it completes.
 *
 * Verification is short-lived and tied to the window token plus the App Access
 * revision: a repeated check covered by the same token and revision (and inside
 * [CHECK_TTL_MS]) is skipped.
 *
 * [packages] returns the packages that may influence the current screen. An
 * empty list is authoritative and verifies no targets. A null or blank package
 * is treated as transient and re-read once after [RETRY_MS]. [protectedUi]
 * returns true when the foreground window is Mika itself.
 */
class AppAccessScreenPort(
    private val inner: ScreenPort,
    override val appAccess: AppAccessPolicy,
    private val packages: suspend () -> List<String>,
    private val protectedUi: () -> Boolean = { false },
    /** Own package, denied while the protected UI is in the foreground. */
    private val ownPackage: String? = null,
    private val windowToken: (() -> Long)? = null,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) : ScreenPort by inner {

    // Replaced as a whole reference and never mutated in place, so the volatile write makes each
    // new entry visible to checks running on other threads.
    @Volatile
    private var verified: Verified? = null

    private class Verified(
        val token: Long,
        val revision: Long,
        val guarded: Boolean,
        val at: Long,
    )

    override suspend fun checkAppAccess() {
        val state = appAccess.current()
        if (!state.available) throw AppAccessDenied("app_access_unavailable", null)
        // The Mika UI belongs to App Access even when no third-party package is
        // blocked.
        val guarded = protectedUi()
        /**
         * With nothing blocked and no protected UI there is nothing to verify, and any cached
         * verification is left as it was.
         */
        if (state.blocked.isEmpty() && !guarded) return
        if (stillVerified(state, guarded)) return
        val token = windowToken?.invoke()
        val packages = packages()
        verify(state, packages, guarded, token)
    }

    private fun stillVerified(state: AppAccessState, guarded: Boolean): Boolean {
        val v = verified ?: return false
        val token = windowToken ?: return false
        // Without a windowToken provider nothing is ever cached, so every check runs in full.
        return v.token == token() &&
            v.revision == state.revision &&
            v.guarded == guarded &&
            clock() - v.at <= CHECK_TTL_MS
    }

    private suspend fun verify(
        initialState: AppAccessState,
        initialPackages: List<String?>,
        guarded: Boolean,
        token: Long?,
    ) {
        // Cleared first so that a denial thrown below leaves no cached verification, and the next
        // check runs in full.
        verified = null
        var state = initialState
        var currentToken = token
        var currentPackages = initialPackages
        // Re-read once when a package observation is null or blank; an empty
        // package list is authoritative and skips the retry.
        if (state.blocked.isNotEmpty() && currentPackages.any { it.isNullOrBlank() }) {
            delay(RETRY_MS)
            currentToken = windowToken?.invoke()
            currentPackages = packages()
            // Token, packages and state are all re-read together, so the cache entry below
            // describes a single later observation rather than a mix of the two reads.
            state = appAccess.current()
        }
        // Checked again because the state may have been replaced by the re-read after the delay.
        if (!state.available) throw AppAccessDenied("app_access_unavailable", null)
        currentPackages.forEach { packageName ->
            val denial = when {
                // The own package is refused only while the protected UI is in the foreground. At
                // other times it goes through the ordinary policy check like any other package.
                guarded && ownPackage != null && packageName == ownPackage -> {
                    AppAccessDenied("app_access_protected", packageName)
                }
                else -> state.denial(packageName)
            }
            if (denial != null) throw denial
        }
        // A null token cannot identify the window we verified against, so no
        // verification is cached and the next check runs in full.
        verified = currentToken?.let { Verified(it, state.revision, guarded, clock()) }
    }

    private suspend fun observed(read: suspend () -> ScreenSnapshot): ScreenSnapshot {
        // Fail closed before reading while App Access is unavailable; with nothing
        // blocked and no protected UI the read passes through unchecked.
        val statePrecheck = appAccess.current()
        if (!statePrecheck.available) throw AppAccessDenied("app_access_unavailable", null)
        // Verify after the read so a snapshot captured while a blocked package
        // was on screen is refused before the caller sees it.
        val guarded = protectedUi()
        if (statePrecheck.blocked.isEmpty() && !guarded) return read()
        // The token is taken before the read, so the cached verification is tied to the window
        // that was current when the capture began.
        val token = windowToken?.invoke()
        val snapshot = read()
        val state = appAccess.current()
        // Packages derived from the snapshot itself are preferred, so the check applies to what
        // was actually captured. The packages supplier is the fallback.
        val packages = accessPackages(snapshot) ?: packages()
        verify(state, packages, guarded, token)
        return snapshot
    }

    private suspend fun <T> checked(body: suspend () -> T): T {
        checkAppAccess()
        // Checked again after the call, so a result produced after the screen switched to a
        // blocked app is refused rather than returned.
        return body().also {
            checkAppAccess()
        }
    }

    /** Reject an explicit package target as soon as the address is known. */
    private fun target(packageName: String) {
        // Uses only the current policy's denial for the named package. Foreground state and the
        // verification cache play no part here.
        appAccess.current().denial(packageName)?.let { throw it }
    }

    override suspend fun snapshot(): ScreenSnapshot {
        return observed { inner.snapshot() }
    }

    override suspend fun peek(): ScreenSnapshot {
        return observed { inner.peek() }
    }

    override suspend fun screenshotPng(): ByteArray {
        checkAppAccess()
        return inner.screenshotPng().also { checkAppAccess() }
    }

    override suspend fun readVisibleText(): List<VisibleTextLine>? {
        checkAppAccess()
        return inner.readVisibleText().also { checkAppAccess() }
    }

    override suspend fun frameGrid(): FrameGrid? {
        checkAppAccess()
        return inner.frameGrid().also { checkAppAccess() }
    }

    override val afterTask: AfterTaskMarks?
        get() = inner.afterTask

    override suspend fun isProtected(): Boolean {
        checkAppAccess()
        return inner.isProtected().also { checkAppAccess() }
    }

    override suspend fun checkScreen(): ScreenCheck? = checked { inner.checkScreen() }

    override suspend fun tapRef(ref: String, snapshotId: String): ActionResult = checked { inner.tapRef(ref, snapshotId) }

    override suspend fun tapXY(x: Int, y: Int): ActionResult = checked { inner.tapXY(x, y) }

    override suspend fun doubleTapRef(ref: String, snapshotId: String): ActionResult = checked { inner.doubleTapRef(ref, snapshotId) }

    override suspend fun doubleTapXY(x: Int, y: Int): ActionResult = checked { inner.doubleTapXY(x, y) }

    override suspend fun typeText(ref: String?, snapshotId: String?, text: String): ActionResult = checked { inner.typeText(ref, snapshotId, text) }

    override suspend fun clearText(ref: String?, snapshotId: String?): ActionResult = checked { inner.clearText(ref, snapshotId) }

    override suspend fun typeAt(x: Int, y: Int, text: String): ActionResult = checked { inner.typeAt(x, y, text) }

    override suspend fun clearAt(x: Int, y: Int): ActionResult = checked { inner.clearAt(x, y) }

    override suspend fun scroll(ref: String?, snapshotId: String?, down: Boolean): ActionResult = checked { inner.scroll(ref, snapshotId, down) }

    override suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): ActionResult = checked { inner.swipe(x1, y1, x2, y2, durationMs) }

    override suspend fun idleScroll(fraction: Double): Boolean = checked { inner.idleScroll(fraction) }

    override suspend fun gesture(paths: List<List<Pair<Int, Int>>>, durationMs: Long): ActionResult = checked { inner.gesture(paths, durationMs) }

    override suspend fun back(): ActionResult = checked { inner.back() }

    override suspend fun pressKey(keyCode: Int): ActionResult = checked { inner.pressKey(keyCode) }

    override suspend fun setWheel(ref: String, snapshotId: String, value: String): WheelOutcome =
        checked { inner.setWheel(ref, snapshotId, value) }

    override suspend fun waitStable(timeoutMs: Long): Boolean = checked { inner.waitStable(timeoutMs) }

    override suspend fun awaitChange(timeoutMs: Long): Boolean = checked { inner.awaitChange(timeoutMs) }

    override suspend fun waitFor(condition: String, value: String?, timeoutMs: Long): Boolean =
        checked { inner.waitFor(condition, value, timeoutMs) }

    override suspend fun nextEvent(kind: String, packageName: String?, timeoutMs: Long): ScreenEvent? =
        checked { inner.nextEvent(kind, packageName, timeoutMs) }

    override suspend fun watchEvents(kind: String, packageName: String?, durationMs: Long, maxEvents: Int): List<ScreenEvent> =
        checked { inner.watchEvents(kind, packageName, durationMs, maxEvents) }

    override suspend fun openApp(packageName: String, cold: Boolean): ActionResult {
        target(packageName)
        return inner.openApp(packageName, cold)
    }

    override suspend fun openAppCopy(packageName: String, userId: Int, cold: Boolean): ActionResult {
        target(packageName)
        return inner.openAppCopy(packageName, userId, cold)
    }

    override suspend fun shareText(packageName: String, text: String): ActionResult {
        target(packageName)
        return inner.shareText(packageName, text)
    }

    override suspend fun openLink(action: String?, uri: String?, packageName: String?): ActionResult {
        packageName?.let(::target)
        return inner.openLink(action, uri, packageName)
    }

    override suspend fun awaitAppFree(packageName: String, userId: Int?, timeoutMs: Long): AppWait {
        target(packageName)
        return inner.awaitAppFree(packageName, userId, timeoutMs)
    }

    override suspend fun systemAction(action: SystemAction): SystemActionResult = inner.systemAction(action)

    companion object {
        // This is the upper bound on how long one verification may cover repeated checks of the
        // same window and revision.
        const val CHECK_TTL_MS = 1_000L
        // This is the delay before the single re-read of package observations that were null or
        // blank.
        const val RETRY_MS = 100L
    }
}

/** The packages a captured screen shows (its windows', else its app's); null when it names none. */
private fun accessPackages(snapshot: ScreenSnapshot): List<String>? =
    snapshot.windows.mapNotNull { it.packageName }.ifEmpty { listOfNotNull(snapshot.packageName) }.ifEmpty { null }
