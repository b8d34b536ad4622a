package com.pelberio.mika.cap.phone.a11y

import android.accessibilityservice.AccessibilityService
import android.app.ActivityOptions
import android.app.AlarmManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.AppCopy
import com.pelberio.mika.core.uistate.ScreenEvent
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.SystemAction
import com.pelberio.mika.core.uistate.SystemActionResult
import com.pelberio.mika.core.uistate.SystemCommandResult
import com.pelberio.mika.core.uistate.UiElement
import com.pelberio.mika.core.uistate.toPx
import com.pelberio.mika.shell.IMikaShell
import com.pelberio.mika.task.ClipTyping
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The phone screen the agent works on: its own virtual [display], read through the accessibility
 * [service], with coordinate input and shell commands through the helper [shell]. Without the
 * helper ([shell] null) there is no display of its own: the service reads and acts on the main
 * screen, and what needs the shell fails as `no_helper`. A field that refuses its text being set
 * gets it pasted through the clipboard ([clip]).
 */
class AndroidScreen(
    private val service: ScreenAccessibility,
    private val shell: IMikaShell?,
    private val display: LazyDisplay<AgentDisplay>,
    private val clip: ClipTyping? = null,
) : ScreenPort {
    private val app: Context = service.applicationContext

    /** An app in front of the agent's display, and the user whose copy it is. */
    data class ForegroundApp(val packageName: String, val userId: Int)

    /** The app the agent last opened: its package, user and task. */
    data class Target(val packageName: String, val userId: Int, val taskId: Int)

    private val _target = MutableStateFlow<Target?>(null)

    /** The run's target app, once the agent has opened one; its task can be moved back when it leaves. */
    val target: StateFlow<Target?> = _target.asStateFlow()

    /**
     * The app in front of the agent's display each time it changes. The user is that of the copy
     * the agent opened when it is that app, else the phone's own.
     */
    fun foregroundApps(): Flow<ForegroundApp> = flow {
        val did = displayId()
        service.eventsFor(did)
            .filter { it.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED }
            .map { }
            .onStart { emit(Unit) }
            .collect {
                val pkg = service.windowsOn(did).firstOrNull { w -> w.type == AccessibilityWindowInfo.TYPE_APPLICATION }
                    ?.root?.packageName?.toString() ?: return@collect
                val user = _target.value?.takeIf { t -> t.packageName == pkg }?.userId ?: ownUser()
                emit(ForegroundApp(pkg, user))
            }
    }.distinctUntilChanged()

    /** Notes [packageName] of [userId] as the target once it opened, with the task now on top of the agent's display. */
    private suspend fun opened(packageName: String, userId: Int, result: ActionResult): ActionResult {
        if (result is ActionResult.Ok) {
            val did = displayId()
            val task = withContext(Dispatchers.IO) { shell?.let { runCatching { it.topTaskId(did) }.getOrNull() } ?: -1 }
            _target.value = Target(packageName, userId, task)
        }
        return result
    }

    @Volatile private var last: Read? = null
    private var serial = 0

    /** One reading: the snapshot and the nodes behind its refs. */
    private class Read(val snapshot: ScreenSnapshot, val nodes: Map<String, AccessibilityNodeInfo>)

    private suspend fun displayId(): Int = if (shell == null) Display.DEFAULT_DISPLAY else display.get().displayId

    /** The packages of the windows on the agent's display, top first. */
    suspend fun packages(): List<String> = service.windowsOn(displayId()).mapNotNull { it.root?.packageName?.toString() }

    override suspend fun snapshot(): ScreenSnapshot {
        val did = displayId()
        val windows = service.windowsOn(did)
        val elements = ArrayList<UiElement>()
        val nodes = HashMap<String, AccessibilityNodeInfo>()
        for (window in windows) {
            val root = window.root ?: continue
            collect(root, elements, nodes)
        }
        val front = windows.firstOrNull { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
        val snapshot = ScreenSnapshot(
            snapshotId = "s${++serial}",
            packageName = front?.root?.packageName?.toString(),
            elements = elements,
            width = display.width,
            height = display.height,
            windows = windows.map { ScreenSnapshot.Window(it.id, typeName(it.type), it.root?.packageName?.toString()) },
        )
        last = Read(snapshot, nodes)
        return snapshot
    }

    override suspend fun peek(): ScreenSnapshot = snapshot()

    /** Depth first, so refs follow reading order; only nodes that show or take something get a ref. */
    private fun collect(node: AccessibilityNodeInfo, out: MutableList<UiElement>, nodes: MutableMap<String, AccessibilityNodeInfo>) {
        if (!node.isVisibleToUser) return
        val name = (node.text ?: node.contentDescription)?.toString().orEmpty()
        if (name.isNotBlank() || node.isClickable || node.isEditable || node.isScrollable) {
            val r = Rect().also(node::getBoundsInScreen)
            val ref = "@e${out.size + 1}"
            nodes[ref] = node
            out += UiElement(
                ref = ref,
                role = role(node),
                name = name,
                resourceId = node.viewIdResourceName,
                bounds = listOf(r.left, r.top, r.right, r.bottom),
                centerX = r.centerX(),
                centerY = r.centerY(),
                hint = node.hintText?.toString(),
                editable = node.isEditable,
                focused = node.isFocused,
                clickable = node.isClickable,
                scrollable = node.isScrollable,
                meaningful = name.isNotBlank(),
            )
        }
        for (i in 0 until node.childCount) node.getChild(i)?.let { collect(it, out, nodes) }
    }

    private fun role(node: AccessibilityNodeInfo): String = when {
        node.isEditable -> "textbox"
        node.isCheckable -> "checkbox"
        node.isScrollable -> "list"
        node.className?.endsWith("Button") == true || node.isClickable -> "button"
        node.className?.endsWith("ImageView") == true -> "image"
        else -> "text"
    }

    private fun typeName(type: Int): String = when (type) {
        AccessibilityWindowInfo.TYPE_APPLICATION -> "application"
        AccessibilityWindowInfo.TYPE_INPUT_METHOD -> "input_method"
        AccessibilityWindowInfo.TYPE_SYSTEM -> "system"
        AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY -> "accessibility_overlay"
        else -> "other"
    }

    /** The node behind [ref], when [snapshotId] is the latest reading. */
    private fun node(ref: String?, snapshotId: String?): AccessibilityNodeInfo? {
        val read = last ?: return null
        if (ref == null || read.snapshot.snapshotId != snapshotId) return null
        return read.nodes[ref]
    }

    private fun act(node: AccessibilityNodeInfo?, action: Int, args: Bundle? = null): ActionResult = when {
        node == null -> ActionResult.Failed("ref_expired")
        node.performAction(action, args) -> ActionResult.Ok()
        else -> ActionResult.Failed("action_failed")
    }

    override suspend fun tapRef(ref: String, snapshotId: String): ActionResult {
        val target = node(ref, snapshotId) ?: return ActionResult.Failed("ref_expired")
        // A label inside a clickable row clicks the row.
        var n: AccessibilityNodeInfo? = target
        while (n != null && !n.isClickable) n = n.parent
        return act(n ?: target, AccessibilityNodeInfo.ACTION_CLICK)
    }

    override suspend fun typeText(ref: String?, snapshotId: String?, text: String): ActionResult {
        val field = if (ref != null) node(ref, snapshotId) else focusedField()
        val args = Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) }
        val set = act(field, AccessibilityNodeInfo.ACTION_SET_TEXT, args)
        if (field == null || set is ActionResult.Ok || text.isEmpty() || clip == null) return set
        return if (clip.type(text) { field.performAction(AccessibilityNodeInfo.ACTION_PASTE) }) ActionResult.Ok() else set
    }

    override suspend fun clearText(ref: String?, snapshotId: String?): ActionResult = typeText(ref, snapshotId, "")

    private suspend fun focusedField(): AccessibilityNodeInfo? =
        service.windowsOn(displayId()).firstNotNullOfOrNull { it.root?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) }

    override suspend fun scroll(ref: String?, snapshotId: String?, down: Boolean): ActionResult {
        // Without a ref the first list of the screen scrolls: read now when nothing was read yet.
        val target = if (ref != null) node(ref, snapshotId)
        else (last ?: snapshot().let { last })?.nodes?.values?.firstOrNull { it.isScrollable }
        return act(target, if (down) AccessibilityNodeInfo.ACTION_SCROLL_FORWARD else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
    }

    override suspend fun tapXY(x: Int, y: Int): ActionResult =
        input("tap ${toPx(x, display.width)} ${toPx(y, display.height)}")

    override suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): ActionResult = input(
        "swipe ${toPx(x1, display.width)} ${toPx(y1, display.height)} " +
            "${toPx(x2, display.width)} ${toPx(y2, display.height)} $durationMs",
    )

    /** Through the helper on the agent's display; without it the service's own back, on the main screen. */
    override suspend fun back(): ActionResult = when {
        shell != null -> pressKey(KEYCODE_BACK)
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK) -> ActionResult.Ok()
        else -> ActionResult.Failed("action_failed")
    }

    override suspend fun pressKey(keyCode: Int): ActionResult = input("keyevent $keyCode")

    /** Input injected on the agent's display by the helper. */
    private suspend fun input(args: String): ActionResult {
        val r = systemCommand("input -d ${displayId()} $args") ?: return ActionResult.Failed("no_helper")
        return if (r.exitCode == 0) ActionResult.Ok() else ActionResult.Failed("input_failed", r.output.take(200))
    }

    override suspend fun systemCommand(command: String): SystemCommandResult? {
        val did = displayId()
        val out = withContext(Dispatchers.IO) { shell?.let { runCatching { it.exec(command, did) }.getOrNull() } } ?: return null
        return SystemCommandResult(out.getInt("exitCode", -1), out.getString("output").orEmpty())
    }

    override suspend fun listApps(): List<Pair<String, String>> = launchableApps(app.packageManager, app.packageName)

    override suspend fun appCopies(): List<AppCopy> =
        withContext(Dispatchers.IO) { shell?.let { runCatching { AppCopyReader.read(it, listApps()) }.getOrNull() } }.orEmpty()

    override suspend fun openAppCopy(packageName: String, userId: Int, cold: Boolean): ActionResult {
        if (cold) systemCommand("am force-stop --user $userId $packageName")
        // The copy's launcher activity as that user resolves it, started on the agent's display.
        val launcher = "\$(cmd package resolve-activity --brief --user $userId -a android.intent.action.MAIN " +
            "-c android.intent.category.LAUNCHER $packageName | tail -n 1)"
        val r = systemCommand("am start --user $userId --display ${displayId()} -n $launcher") ?: return ActionResult.Failed("no_helper")
        return opened(packageName, userId, if (r.exitCode == 0) ActionResult.Ok() else ActionResult.Failed("app_not_found", r.output.take(200)))
    }

    override suspend fun openApp(packageName: String, cold: Boolean): ActionResult {
        if (cold) systemCommand("am force-stop $packageName")
        val intent = app.packageManager.getLaunchIntentForPackage(packageName)
            ?: return ActionResult.Failed("app_not_found")
        return opened(packageName, ownUser(), start(intent))
    }

    /** Opens one of Mika's own pages on the agent's display. */
    suspend fun openOwnPage(intent: Intent): ActionResult = start(Intent(intent).setPackage(app.packageName))

    /** Whether an input method shows on the agent's display. */
    suspend fun keyboardUp(): Boolean =
        service.windowsOn(displayId()).any { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }

    override suspend fun openLink(action: String?, uri: String?, packageName: String?): ActionResult {
        val intent = Intent(action ?: Intent.ACTION_VIEW)
        if (uri != null) intent.data = Uri.parse(uri)
        if (packageName != null) intent.setPackage(packageName)
        return start(intent)
    }

    override suspend fun shareText(packageName: String, text: String): ActionResult = start(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).setPackage(packageName),
    )

    override suspend fun systemAction(action: SystemAction): SystemActionResult {
        val alarms = app.getSystemService(AlarmManager::class.java)
        val before = alarms?.nextAlarmClock?.triggerTime
        val intent = when (action) {
            is SystemAction.SetAlarm -> Intent(AlarmClock.ACTION_SET_ALARM).apply {
                putExtra(AlarmClock.EXTRA_HOUR, action.hour)
                putExtra(AlarmClock.EXTRA_MINUTES, action.minute)
                action.label?.let { putExtra(AlarmClock.EXTRA_MESSAGE, it) }
                // Calendar numbers the days from Sunday = 1; the action from Monday = 1.
                if (action.days.isNotEmpty()) putExtra(AlarmClock.EXTRA_DAYS, ArrayList(action.days.map { it % 7 + 1 }))
                action.vibrate?.let { putExtra(AlarmClock.EXTRA_VIBRATE, it) }
                putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            }
            is SystemAction.SetTimer -> Intent(AlarmClock.ACTION_SET_TIMER).apply {
                putExtra(AlarmClock.EXTRA_LENGTH, action.seconds)
                action.label?.let { putExtra(AlarmClock.EXTRA_MESSAGE, it) }
                putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            }
            SystemAction.ShowAlarms -> Intent(AlarmClock.ACTION_SHOW_ALARMS)
            is SystemAction.AddCalendarEvent -> Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).apply {
                putExtra(CalendarContract.Events.TITLE, action.title)
                putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, action.startMs)
                putExtra(CalendarContract.EXTRA_EVENT_END_TIME, action.endMs)
                putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, action.allDay)
                action.location?.let { putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
                action.description?.let { putExtra(CalendarContract.Events.DESCRIPTION, it) }
            }
        }
        val handler = intent.resolveActivity(app.packageManager)?.packageName
            ?: return SystemActionResult(ActionResult.Failed("no_app_handles_it"))
        val result = start(intent)
        if (action !is SystemAction.SetAlarm || result !is ActionResult.Ok || alarms == null) {
            return SystemActionResult(result, handledBy = handler)
        }
        // The clock sets the alarm on its own time; wait a little for the next alarm to move.
        val next = withTimeoutOrNull(ALARM_SETTLE_MS) {
            while (alarms.nextAlarmClock?.triggerTime == before) delay(100)
        }.let { alarms.nextAlarmClock?.triggerTime }
        return SystemActionResult(result, nextAlarmAfter = next, alarmReadable = true, handledBy = handler)
    }

    /** Starts [intent] on the agent's display. */
    private suspend fun start(intent: Intent): ActionResult {
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId())
        return try {
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options.toBundle())
            ActionResult.Ok()
        } catch (e: ActivityNotFoundException) {
            ActionResult.Failed("no_app_handles_it")
        } catch (e: SecurityException) {
            ActionResult.Failed("not_allowed", e.message)
        }
    }

    override suspend fun screenshotPng(): ByteArray = if (shell == null) ByteArray(0) else display.get().latestFramePng() ?: ByteArray(0)

    override suspend fun awaitChange(timeoutMs: Long): Boolean {
        val did = displayId()
        return withTimeoutOrNull(timeoutMs.coerceAtLeast(0)) { service.eventsFor(did).first() } != null
    }

    /** The next event of [kind] (window, content, notification or any) from [packageName] on the agent's display. */
    override suspend fun nextEvent(kind: String, packageName: String?, timeoutMs: Long): ScreenEvent? {
        val did = displayId()
        val events = if (kind == "notification") service.eventsFor(Display.DEFAULT_DISPLAY) else service.eventsFor(did)
        val event = withTimeoutOrNull(timeoutMs) {
            events.first { e ->
                val type = eventKind(e.eventType)
                type != null && (kind == "any" || kind == type) && (packageName == null || e.packageName?.toString() == packageName)
            }
        } ?: return null
        return ScreenEvent(eventKind(event.eventType)!!, event.packageName?.toString(), event.text.joinToString(" ").ifEmpty { null })
    }

    private fun eventKind(type: Int): String? = when (type) {
        AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> "window"
        AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> "content"
        AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED -> "notification"
        else -> null
    }

    /** [value] appearing in (or gone from) the names on the agent's display, read again at each event; false when [timeoutMs] ends first. */
    override suspend fun waitFor(condition: String, value: String?, timeoutMs: Long): Boolean {
        if (value == null || (condition != "appear" && condition != "disappear")) return false
        return withTimeoutOrNull(timeoutMs) {
            while (shows(value) != (condition == "appear")) awaitChange(QUIET_MS)
            true
        } ?: false
    }

    /** Whether an element on the agent's display names [text], read without replacing the latest snapshot's refs. */
    private suspend fun shows(text: String): Boolean {
        val elements = ArrayList<UiElement>()
        for (window in service.windowsOn(displayId())) window.root?.let { collect(it, elements, HashMap()) }
        return elements.any { it.name.contains(text, ignoreCase = true) }
    }

    /** Stable once no event arrives for [QUIET_MS]; false when [timeoutMs] ends first. */
    override suspend fun waitStable(timeoutMs: Long): Boolean = withTimeoutOrNull(timeoutMs) {
        while (awaitChange(QUIET_MS)) Unit
        true
    } ?: false

    private companion object {
        const val KEYCODE_BACK = 4
        const val QUIET_MS = 400L
        const val ALARM_SETTLE_MS = 2_000L
    }
}

/** The phone's own user: app uids run in blocks of 100000 per user. */
fun ownUser(): Int = Process.myUid() / 100_000
