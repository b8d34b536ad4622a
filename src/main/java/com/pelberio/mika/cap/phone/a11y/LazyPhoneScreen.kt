package com.pelberio.mika.cap.phone.a11y

import com.pelberio.mika.core.access.AppAccessPolicy
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.AfterTaskMarks
import com.pelberio.mika.core.uistate.AppCopy
import com.pelberio.mika.core.uistate.AppWait
import com.pelberio.mika.core.uistate.ScreenCheck
import com.pelberio.mika.core.uistate.ScreenEvent
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.SystemAction
import com.pelberio.mika.core.uistate.SystemActionResult
import com.pelberio.mika.core.uistate.SystemCommandResult
import com.pelberio.mika.core.uistate.VisibleTextLine
import com.pelberio.mika.core.uistate.WheelOutcome
import com.pelberio.mika.core.visual.FrameGrid
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The phone screen, acquired on first use: the helper and the agent's display only come up when
 * a call needs the phone. Concurrent first callers share one screen; a failed [create] is retried
 * by the next call.
 */
class LazyPhoneScreen(private val create: suspend () -> ScreenPort) : ScreenPort {
    @Volatile private var port: ScreenPort? = null
    private val lock = Mutex()

    /** Whether the screen has been acquired. */
    val acquired: Boolean get() = port != null

    private suspend fun screen(): ScreenPort = port ?: lock.withLock { port ?: create().also { port = it } }

    override val afterTask: AfterTaskMarks? get() = port?.afterTask

    /** The policy of the screen once acquired; the first read or action acquires it. */
    override val appAccess: AppAccessPolicy get() = port?.appAccess ?: AppAccessPolicy.ALLOW

    override suspend fun checkAppAccess() = screen().checkAppAccess()
    override suspend fun isProtected(): Boolean = screen().isProtected()
    override suspend fun checkScreen(): ScreenCheck? = screen().checkScreen()
    override suspend fun readVisibleText(): List<VisibleTextLine>? = screen().readVisibleText()
    override suspend fun frameGrid(): FrameGrid? = screen().frameGrid()
    override suspend fun typeAt(x: Int, y: Int, text: String): ActionResult = screen().typeAt(x, y, text)
    override suspend fun clearAt(x: Int, y: Int): ActionResult = screen().clearAt(x, y)
    override suspend fun idleScroll(fraction: Double): Boolean = screen().idleScroll(fraction)
    override suspend fun otherProfiles(): Map<String, List<String>> = screen().otherProfiles()

    override suspend fun snapshot(): ScreenSnapshot = screen().snapshot()
    override suspend fun peek(): ScreenSnapshot = screen().peek()
    override suspend fun listApps(): List<Pair<String, String>> = screen().listApps()
    override suspend fun appCopies(): List<AppCopy> = screen().appCopies()
    override suspend fun tapRef(ref: String, snapshotId: String): ActionResult = screen().tapRef(ref, snapshotId)
    override suspend fun tapXY(x: Int, y: Int): ActionResult = screen().tapXY(x, y)
    override suspend fun doubleTapXY(x: Int, y: Int): ActionResult = screen().doubleTapXY(x, y)
    override suspend fun doubleTapRef(ref: String, snapshotId: String): ActionResult = screen().doubleTapRef(ref, snapshotId)
    override suspend fun gesture(paths: List<List<Pair<Int, Int>>>, durationMs: Long): ActionResult = screen().gesture(paths, durationMs)
    override suspend fun typeText(ref: String?, snapshotId: String?, text: String): ActionResult = screen().typeText(ref, snapshotId, text)
    override suspend fun clearText(ref: String?, snapshotId: String?): ActionResult = screen().clearText(ref, snapshotId)
    override suspend fun scroll(ref: String?, snapshotId: String?, down: Boolean): ActionResult = screen().scroll(ref, snapshotId, down)
    override suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): ActionResult = screen().swipe(x1, y1, x2, y2, durationMs)
    override suspend fun setWheel(ref: String, snapshotId: String, value: String): WheelOutcome = screen().setWheel(ref, snapshotId, value)
    override suspend fun back(): ActionResult = screen().back()
    override suspend fun pressKey(keyCode: Int): ActionResult = screen().pressKey(keyCode)
    override suspend fun systemAction(action: SystemAction): SystemActionResult = screen().systemAction(action)
    override suspend fun awaitChange(timeoutMs: Long): Boolean = screen().awaitChange(timeoutMs)
    override suspend fun nextEvent(kind: String, packageName: String?, timeoutMs: Long): ScreenEvent? = screen().nextEvent(kind, packageName, timeoutMs)
    override suspend fun watchEvents(kind: String, packageName: String?, durationMs: Long, maxEvents: Int): List<ScreenEvent> =
        screen().watchEvents(kind, packageName, durationMs, maxEvents)
    override suspend fun awaitAppFree(packageName: String, userId: Int?, timeoutMs: Long): AppWait = screen().awaitAppFree(packageName, userId, timeoutMs)
    override suspend fun openApp(packageName: String, cold: Boolean): ActionResult = screen().openApp(packageName, cold)
    override suspend fun openAppCopy(packageName: String, userId: Int, cold: Boolean): ActionResult = screen().openAppCopy(packageName, userId, cold)
    override suspend fun openLink(action: String?, uri: String?, packageName: String?): ActionResult = screen().openLink(action, uri, packageName)
    override suspend fun shareText(packageName: String, text: String): ActionResult = screen().shareText(packageName, text)
    override suspend fun systemCommand(command: String): SystemCommandResult? = screen().systemCommand(command)
    override suspend fun screenshotPng(): ByteArray = screen().screenshotPng()
    override suspend fun waitStable(timeoutMs: Long): Boolean = screen().waitStable(timeoutMs)
    override suspend fun waitFor(condition: String, value: String?, timeoutMs: Long): Boolean = screen().waitFor(condition, value, timeoutMs)
}
