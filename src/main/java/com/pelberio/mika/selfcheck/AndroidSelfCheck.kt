/*
 * Runs the device self-check suite, one check per call, and turns each into a CheckOutcome that
 * carries a proof line and, when the check fails or only partly passes, an Advice. The checks
 * build on each other through the volatile fields. helper() binds the shell and records the main
 * screen's baseline task. virtualDisplay() creates the AgentDisplay, and appLaunch() builds the
 * AndroidScreen on that display for the later screen checks. A check whose prerequisite is still
 * null fails with "no helper", "no display" or "no screen", so HELPER must run before
 * VIRTUAL_DISPLAY, and that before APP_LAUNCH and the checks that follow it. release() tears down
 * what the checks created and gives back the shared shell binding.
 */
package com.pelberio.mika.selfcheck

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.a11y.SystemPickers
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.cap.phone.display.FrameMath
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.cap.phone.setup.DeveloperSettings
import com.pelberio.mika.cap.phone.shell.ShellBinding
import com.pelberio.mika.cap.sandbox.AndroidSandbox
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.web.WebHost
import com.pelberio.mika.cap.web.WebScreen
import com.pelberio.mika.cap.web.WebTabPool
import com.pelberio.mika.core.cap.sandbox.CommandResult
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.selfcheck.Advice
import com.pelberio.mika.core.selfcheck.CheckOutcome
import com.pelberio.mika.core.selfcheck.DeviceFacts
import com.pelberio.mika.core.selfcheck.SelfCheck
import com.pelberio.mika.core.selfcheck.SelfCheckPort
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.UiElement
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.shell.IMikaShell
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the self-check suite on the device: the helper, Mika's own display,
 * Mika's test page, the browser and the sandbox.
 */
internal class AndroidSelfCheck(context: Context, private val status: () -> SystemStatus) :
    SelfCheckPort {

    /**
     * The application context is kept so that the checker does not hold on to a short-lived
     * component context.
     */
    private val app = context.applicationContext

    /**
     * Supplies shellControl, for the pairing state, and sharedShell, whose binding is acquired in
     * helper() and given back in release().
     */
    private val phone = PhoneServices.of(app)

    /**
     * Acquired at most once, in helper(), and reused on later helper() runs; release() gives the
     * binding back only when this is set, so each acquire has a single matching release.
     */
    @Volatile
    private var connection: ShellBinding? = null

    /**
     * Set only after the binding connects in helper(); virtualDisplay, appLaunch, actions,
     * mainScreen and appCopies fail with "no helper" while this is null.
     */
    @Volatile
    private var shell: IMikaShell? = null

    /**
     * Stored inside a non-cancellable block in virtualDisplay() so that release() can always find
     * and release a display that was created.
     */
    @Volatile
    private var display: AgentDisplay? = null

    /**
     * Built on the first appLaunch() run and reused by screenReading, actions and staysAlive;
     * release() clears it.
     */
    @Volatile
    private var screen: AndroidScreen? = null

    /**
     * Set by browser() and closed on the main thread in release().
     */
    @Volatile
    private var web: Web? = null

    /**
     * Top task id of the main screen when the helper check ran, or null if it
     * could not be read.
     */
    private var mainBefore: Int? = null

    /** Stages at which the main screen's top task differed from [mainBefore]. Empty = unchanged. */
    private val mainChanged = mutableListOf<String>()

    /**
     * Matchers for the test page's numbered labels, built from string resources on first use;
     * find() uses them in its fallback and rows() uses rowText.
     */
    private val tapsText by lazy { numbered(R.string.selfcheck_target_taps) }
    private val tickText by lazy { numbered(R.string.selfcheck_target_tick) }
    private val rowText by lazy { numbered(R.string.selfcheck_target_row) }

    /** The web checks' own tab pool and screen, owned here and torn down in [release]. */
    internal class Web(val host: WebHost, val pool: WebTabPool, val screen: WebScreen) {

        /**
         * Each step has its own runCatching, so a failure closing the tabs still lets the pool and
         * then the host close, in that order.
         */
        fun close() {
            runCatching { pool.closeAll(TASK) }
            runCatching { pool.close() }
            runCatching { host.close() }
        }
    }

    /**
     * Runs on the IO dispatcher and gathers build data, total memory, the default display's real
     * size and the current SystemStatus. The two developer-settings probes return "hidden" flags:
     * DeviceFacts receives their negations as availability, while PhoneSetupFlow.unavailable takes
     * the raw flags together with the shell and helper-restart states.
     */
    override suspend fun facts(): DeviceFacts = withContext(Dispatchers.IO) {
        val memory = ActivityManager.MemoryInfo()
        app.getSystemService(ActivityManager::class.java).getMemoryInfo(memory)
        val metrics = metrics()
        val system = status()
        val developerOptionsHidden = DeveloperSettings.developerOptionsPageMissing(app.packageManager)
        val wirelessDebuggingHidden = DeveloperSettings.wirelessDebuggingMissing(app.contentResolver)
        DeviceFacts(
            Build.MANUFACTURER,
            Build.MODEL,
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT,
            Build.SUPPORTED_ABIS.toList(),
            memory.totalMem,
            metrics.widthPixels,
            metrics.heightPixels,
            !wirelessDebuggingHidden,
            "1.0.0",
            "6add34b",
            !developerOptionsHidden,
            PhoneSetupFlow.unavailable(
                developerOptionsHidden,
                wirelessDebuggingHidden,
                system.builtinShell,
                system.helperRestart,
            ),
        )
    }

    /**
     * DEVICE is judged from facts() alone, so asking for it here throws IllegalStateException
     * through error(); every other SelfCheck maps to one private check.
     */
    override suspend fun check(check: SelfCheck): CheckOutcome = when (check) {
        SelfCheck.DEVICE -> error("judged from facts()")
        SelfCheck.PERMISSIONS -> permissions()
        SelfCheck.HELPER -> helper()
        SelfCheck.VIRTUAL_DISPLAY -> virtualDisplay()
        SelfCheck.APP_LAUNCH -> appLaunch()
        SelfCheck.SCREEN_READING -> screenReading()
        SelfCheck.ACTIONS -> actions()
        SelfCheck.STAYS_ALIVE -> staysAlive()
        SelfCheck.MAIN_SCREEN -> mainScreen()
        SelfCheck.BROWSER -> browser()
        SelfCheck.SANDBOX -> sandbox()
        SelfCheck.APP_COPIES -> appCopies()
    }

    // ── Permissions ────────────────────────────────────────────────────────

    private fun permissions(): CheckOutcome {
        // The first matching branch below decides the result. Accessibility that is off or not
        // bound fails; blocked notifications, then a restricted battery, give a partial result.
        // For example, accessibility on with notifications blocked and the battery restricted
        // gives a partial with AllowNotifications only. A battery state that cannot be read
        // passes.
        val system = status()
        // A throwing PowerManager call becomes null and is reported as "unreadable" rather than
        // failing the check.
        val unrestricted = runCatching {
            app.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(app.packageName)
        }.getOrNull()
        val access = when (system.accessibility) {
            AccessibilityState.On -> "on (bound)"
            AccessibilityState.EnabledNotRunning -> "enabled, not bound"
            AccessibilityState.Off -> "off"
        }
        val notifications = if (system.notificationsAllowed) "allowed" else "blocked"
        val battery = when (unrestricted) {
            true -> "unrestricted"
            false -> "restricted"
            null -> "unreadable"
        }
        val proof = "accessibility $access, notifications $notifications, battery $battery"
        return when {
            system.accessibility == AccessibilityState.Off ->
                CheckOutcome.fail(proof, Advice.TurnOnAccessibility)
            system.accessibility == AccessibilityState.EnabledNotRunning ->
                CheckOutcome.fail(proof, Advice.RestartAccessibility)
            !system.notificationsAllowed ->
                CheckOutcome.partial(proof, Advice.AllowNotifications)
            unrestricted == false ->
                CheckOutcome.partial(proof, Advice.AllowBattery)
            else -> CheckOutcome.pass(proof)
        }
    }

    // ── Helper ─────────────────────────────────────────────────────────────

    private suspend fun helper(): CheckOutcome {
        // Returns early only when the reported status is NotPaired and shellControl also says it
        // is not paired; if either one shows pairing, the code goes on to connect.
        val reported = status().builtinShell
        if (reported == BuiltinShellStatus.NotPaired && !phone.shellControl.paired) {
            return CheckOutcome.fail("not set up (${reported})", Advice.SetUpPhoneControl)
        }
        // Reuses an earlier binding, so running the helper check again does not acquire the shared
        // shell a second time.
        val binding = connection ?: phone.sharedShell.acquire().also { connection = it }
        // Waits up to HELPER_WAIT_MS (10 s) for the binding; on timeout the proof carries
        // shellControl's current status.
        val connected = withTimeoutOrNull(HELPER_WAIT_MS) { binding.await() }
            ?: return CheckOutcome.fail(
                "not running (${phone.shellControl.status.value})",
                Advice.SetUpPhoneControl,
            )
        shell = connected
        return withContext(Dispatchers.IO) {
            // The main screen's top task at the start is the baseline for sampleMain().
            mainBefore = mainTop(connected)
            // Times LATENCY_CALLS (5) top-task reads. For example, 12,500,000 ns in total is 12.5
            // ms, divided by 5 gives 2.5, and the proof shows "2.5 ms per call".
            val started = SystemClock.elapsedRealtimeNanos()
            repeat(LATENCY_CALLS) { mainTop(connected) }
            val perCall = (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000.0 / LATENCY_CALLS
            CheckOutcome.pass("running, ${format(perCall)} ms per call")
        }
    }

    // ── Virtual display ────────────────────────────────────────────────────

    private suspend fun virtualDisplay(): CheckOutcome {
        // Needs the shell that helper() stored.
        val connected = shell ?: return CheckOutcome.fail("no helper", Advice.SetUpPhoneControl)
        // The display is sized to the default display's real metrics, density included.
        val metrics = metrics()
        // Not cancellable: a display that has been created is always recorded so release() can close it.
        val made = withContext(NonCancellable + Dispatchers.IO) {
            // A throwing constructor becomes a failed Result, and the fold below reports the
            // exception's simple class name.
            runCatching {
                AgentDisplay(connected, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, app.getSystemService(DisplayManager::class.java))
                    .also { display = it }
            }
        }
        return made.fold(
            onFailure = {
                CheckOutcome.fail("could not be created (${it.javaClass.simpleName})", Advice.DisplayFailed)
            },
            onSuccess = { agent ->
                val flags = runCatching {
                    // Null when the display cannot be found or the lookup throws; own focus is
                    // then shown as "unknown".
                    app.getSystemService(DisplayManager::class.java).getDisplay(agent.displayId)?.flags
                }.getOrNull()
                val ownFocus = flags?.let { (ownFocusFlag() and it) != 0 }
                val proof = "created ${agent.width}x${agent.height}, own focus ${
                    when (ownFocus) { true -> "yes"; false -> "no"; null -> "unknown" }
                }"
                when {
                    // Below API 34 the result is always partial, whatever the flag says. On 34 and
                    // later an unknown flag passes and only a cleared flag gives a partial.
                    Build.VERSION.SDK_INT < 34 ->
                        CheckOutcome.partial("$proof (own focus needs Android 14)", Advice.FocusShared)
                    ownFocus == false -> CheckOutcome.partial(proof, Advice.FocusShared)
                    else -> CheckOutcome.pass(proof)
                }
            },
        )
    }

    /**
     * Reads Display.FLAG_OWN_FOCUS by reflection so that the code also loads on older SDKs; when
     * the field is missing it falls back to 1 shl 11.
     */
    private fun ownFocusFlag(): Int =
        runCatching { android.view.Display::class.java.getField("FLAG_OWN_FOCUS").getInt(null) }.getOrDefault(1 shl 11)

    // ── App launch ─────────────────────────────────────────────────────────

    private suspend fun appLaunch(): CheckOutcome {
        // All three prerequisites are checked in the order helper, display, accessibility service,
        // and the first missing one decides the failure advice.
        val connected = shell ?: return CheckOutcome.fail("no helper", Advice.SetUpPhoneControl)
        val agent = display ?: return CheckOutcome.fail("no display", Advice.DisplayFailed)
        val service = ScreenAccessibility.instance.value
            ?: return CheckOutcome.fail("accessibility service not connected", Advice.RestartAccessibility)
        // The LazyDisplay supplier returns the already-created agent, so building the screen makes
        // no new display; the screen is built once and cached for the later checks.
        val target = screen ?: LazyDisplay(agent.width, agent.height) { agent }.let { lazyDisplay ->
            lazyDisplay.get()
            AndroidScreen(service, connected, lazyDisplay)
        }.also { screen = it }
        // Mika's own test page first: it is the one destination that always exists.
        val opened = target.openOwnPage(SelfCheckTargetActivity.intent(app))
        // An Ok result alone is not enough: the top task on Mika's display must also belong to
        // Mika. reason() reports "not on top" when the open call succeeded but the package did not
        // match.
        if (opened !is ActionResult.Ok || topPackage(connected, agent.displayId) != app.packageName) {
            return CheckOutcome.fail(
                "Mika's test page did not open on Mika's display (${reason(opened)})",
                Advice.LaunchFailed,
            )
        }
        // Records a stage if opening the test page moved the main screen's top task.
        sampleMain(connected, "test page")
        // Finishes the test page on the main thread before Settings is tried, so Settings does not
        // open on top of it.
        withContext(Dispatchers.Main) { SelfCheckTargetActivity.finishAll() }

        // A null settingsNote means Settings behaved. The SETTINGS_ON_MAIN and SETTINGS_IN_USE
        // constants double as markers that the final when compares by value.
        val settingsPackage = SystemPickers.settingsPackage(app.packageManager)
        val settingsNote: String? = if (settingsPackage == null) {
            "no system Settings app found"
        } else {
            when (val settingsLaunch = target.openApp(settingsPackage, false)) {
                is ActionResult.Failed ->
                    if (settingsLaunch.reason == "app_in_use_by_user") {
                        SETTINGS_IN_USE
                    } else {
                        "Settings did not open (${settingsLaunch.reason})"
                    }
                is ActionResult.Ok -> {
                    // Checks Mika's display and the main screen separately, so a launch that
                    // landed on the main screen can be told apart from one that did not surface at
                    // all.
                    val settingsOnTestDisplay = withContext(Dispatchers.IO) {
                        topPackage(connected, agent.displayId) == settingsPackage
                    }
                    val settingsOnMainScreen = withContext(Dispatchers.IO) {
                        // The main screen's top task is resolved to its package; an unreadable
                        // task or package counts as "not Settings".
                        mainTop(connected)?.let { id ->
                            runCatching { connected.packageOfTask(id) }.getOrNull()
                        } == settingsPackage
                    }
                    // Records a stage if Settings moved the main screen's top task, then presses
                    // back to leave Settings.
                    sampleMain(connected, "Settings")
                    target.back()
                    // Settings landing on the main screen takes precedence over its missing from
                    // Mika's display.
                    when {
                        settingsOnMainScreen -> SETTINGS_ON_MAIN
                        !settingsOnTestDisplay -> "Settings did not come to the front of Mika's display"
                        else -> null
                    }
                }
            }
        }
        // The test page is reopened so the next checks start from it; settled also requires the
        // page to be on top within VERIFY_MS.
        val returned = target.openOwnPage(SelfCheckTargetActivity.intent(app))
        val settled = returned is ActionResult.Ok &&
            poll { withContext(Dispatchers.IO) { isTestPageOnTop(connected, agent.displayId) } }
        // If the page did not settle, the check fails whatever the Settings note says. Otherwise
        // SETTINGS_ON_MAIN fails, SETTINGS_IN_USE is partial, and any other note is partial with
        // LaunchFailed.
        return if (settled) {
            when (settingsNote) {
                null -> CheckOutcome.pass("Mika's test page and Settings opened on Mika's display")
                SETTINGS_ON_MAIN -> CheckOutcome.fail(
                    "test page ok; $settingsNote",
                    Advice.OpenedOnMainScreen,
                )
                SETTINGS_IN_USE -> CheckOutcome.partial(
                    "test page ok; $settingsNote",
                    Advice.SettingsInUse,
                )
                else -> CheckOutcome.partial("test page ok; $settingsNote", Advice.LaunchFailed)
            }
        } else {
            CheckOutcome.fail("Mika's test page did not reopen after Settings (${reason(returned)})", Advice.LaunchFailed)
        }
    }

    // ── Screen reading ─────────────────────────────────────────────────────

    private suspend fun screenReading(): CheckOutcome {
        val current = screen ?: return CheckOutcome.fail("no screen", Advice.LaunchFailed)
        val agent = display ?: return CheckOutcome.fail("no display", Advice.DisplayFailed)
        // Lets the page settle for up to SETTLE_MS (2 s) before the first read.
        current.waitStable(SETTLE_MS)
        // Elements may mount late, so re-read until the expected set is complete.
        var snapshot = current.snapshot()
        // Re-reads for up to PAGE_WAIT_MS (5 s); snapshot keeps the last read, so missing lists
        // what was still absent at the end.
        poll(PAGE_WAIT_MS) {
            snapshot = current.snapshot()
            EXPECTED.all { find(snapshot, it) != null }
        }
        val missing = EXPECTED.filter { find(snapshot, it) == null }
        // Also fails when the foreground package is not Mika, even if every id was found; seen()
        // describes what was actually there.
        if (snapshot.packageName != app.packageName || missing.isNotEmpty()) {
            return CheckOutcome.fail(
                "missing ${missing.joinToString().ifEmpty { "none" }}; ${seen(snapshot)}",
                Advice.ReadFailed,
            )
        }
        // awaitFrame gives up after FRAME_TRIES × POLL_MS, about 2 s.
        val frame = awaitFrame(agent) ?: return CheckOutcome.fail("tree ok; no screenshot from the display", Advice.BlankFrames)
        return try {
            val w = frame.width
            val h = frame.height
            val grayscale = FrameMath.lumaGrid(w, h) { x, y -> frame.getPixel(x, y) }
            // Counted as blank when FrameMath calls the frame black or the luma grid varies by
            // less than BLANK_SPREAD. For example, a grid ranging from 30 to 35 has a spread of 5,
            // which is below 8, so the frame is blank.
            val blank = FrameMath.isBlack(w, h) { x, y -> frame.getPixel(x, y) } ||
                grayscale.max() - grayscale.min() < BLANK_SPREAD
            if (blank) {
                CheckOutcome.fail("tree ok; screenshot is blank or black", Advice.BlankFrames)
            } else {
                CheckOutcome.pass(
                    "${snapshot.elements.size} elements, all expected found; screenshot not blank",
                )
            }
        } finally {
            // The frame is recycled on every path once its pixels have been read, including when
            // the checks above throw.
            frame.recycle()
        }
    }

    // ── Actions ────────────────────────────────────────────────────────────

    private suspend fun actions(): CheckOutcome {
        val current = screen ?: return CheckOutcome.fail("no screen", Advice.LaunchFailed)
        val connected = shell ?: return CheckOutcome.fail("no helper", Advice.SetUpPhoneControl)
        val agent = display ?: return CheckOutcome.fail("no display", Advice.DisplayFailed)
        // Each action starts from a fresh snapshot.
        val ok = mutableListOf<String>()
        val failed = mutableListOf<String>()
        // Records each action's label in ok or failed; the proof later lists all ok labels before
        // all failed ones.
        fun mark(label: String, passed: Boolean) {
            (if (passed) ok else failed).add(label)
        }

        var snapshot = current.snapshot()
        // The tap passes only when the counter reads exactly one more than before within
        // VERIFY_MS; for example, a counter at 3 must read 4.
        val before = find(snapshot, COUNT)?.let(::number)
        val button = find(snapshot, BUTTON)
        if (button != null && before != null) {
            current.tapRef(button.ref, snapshot.snapshotId)
            mark("tap", poll { find(current.peek(), COUNT)?.let(::number) == before + 1 })
        } else {
            mark("tap", false)
        }

        snapshot = current.snapshot()
        val input = find(snapshot, INPUT)
        // The ASCII and Chinese runs each take a fresh snapshot and look up the field anew, so one
        // failure does not stop the other.
        mark("type ASCII", input != null && typed(current, input, snapshot, ASCII))

        snapshot = current.snapshot()
        val chineseInput = find(snapshot, INPUT)
        mark("type Chinese", chineseInput != null && typed(current, chineseInput, snapshot, CHINESE))

        snapshot = current.snapshot()
        // Scrolling passes when the topmost row's name differs from the one before the scroll; if
        // there are no rows or no list, it is marked failed.
        val beforeRows = rows(snapshot)
        val list = find(snapshot, LIST)
        if (list != null && beforeRows.isNotEmpty()) {
            current.scroll(list.ref, snapshot.snapshotId, true)
            mark("scroll", poll { rows(current.peek()).let { it.isNotEmpty() && it.first() != beforeRows.first() } })
        } else {
            mark("scroll", false)
        }

        // Back passes when, under BackPresses.until with BACK_TRIES (2) and BACK_MAX_PRESSES (5),
        // the press-and-wait steps take the test page off the top of Mika's display.
        val backed = BackPresses.until(
            BACK_TRIES, BACK_MAX_PRESSES,
            { current.back() },
            { current.waitStable(SETTLE_MS) },
            { poll { !isTestPageOnTop(connected, agent.displayId) } },
        )
        mark("back", backed)
        // Records a stage if the back presses changed the main screen's top task.
        sampleMain(connected, "actions")

        // The proof lists ok labels first, so "tap ok, type ASCII ok, scroll ok, back ok, type
        // Chinese failed" can differ from the order in which the actions ran.
        val parts = ok.map { "$it ok" } + failed.map { "$it failed" }
        // Only a failed list that is exactly ["type Chinese"] is partial; any other failure, alone
        // or together with Chinese, fails the check.
        return when {
            failed.isEmpty() -> CheckOutcome.pass(parts.joinToString())
            // Chinese input failing alone is only a partial result.
            failed == listOf("type Chinese") ->
                CheckOutcome.partial(parts.joinToString(), Advice.ActionFailed)
            else -> CheckOutcome.fail(parts.joinToString(), Advice.ActionFailed)
        }
    }

    /**
     * Returns false when the field cannot be found again after clearing. Otherwise it types the
     * text and polls for up to VERIFY_MS until the field's name contains it, as judged by
     * SelfCheckText.contains.
     */
    private suspend fun typed(current: AndroidScreen, field: UiElement, snapshot: ScreenSnapshot, text: String): Boolean {
        // Clear first so the text replaces the field's content instead of appending to it.
        current.clearText(field.ref, snapshot.snapshotId)
        // The clear changes the tree, so the field is looked up again in a fresh snapshot.
        val fresh = current.snapshot()
        val again = find(fresh, INPUT) ?: return false
        current.typeText(again.ref, fresh.snapshotId, text)
        return poll {
            val value = find(current.peek(), INPUT)?.name ?: return@poll false
            SelfCheckText.contains(value, text)
        }
    }

    // ── Frames stalled ─────────────────────────────────────────────────────

    private suspend fun staysAlive(): CheckOutcome {
        val current = screen ?: return CheckOutcome.fail("no screen", Advice.LaunchFailed)
        val agent = display ?: return CheckOutcome.fail("no display", Advice.DisplayFailed)
        // Reopened before the clock starts, so opening does not count against the window.
        val reopened = current.openOwnPage(SelfCheckTargetActivity.intent(app))
        if (reopened !is ActionResult.Ok) {
            return CheckOutcome.fail("Mika's test page did not reopen", Advice.LaunchFailed)
        }
        // Every ALIVE_STEP_MS (500 ms) for ALIVE_MS (15 s), the frame hash and the tick counter
        // are compared with the previous step. frame starts at the start time, which gives the
        // first STALL_MS (3 s) as grace before any frame change is needed.
        val started = SystemClock.uptimeMillis()
        var lastHash = frameHash(agent)
        var frame = started
        var counter = find(current.peek(), TICK)?.let(::number)
        // Null while the counter keeps changing; otherwise it holds the time it was first seen
        // unchanged. A counter that cannot be read also counts as unchanged.
        var treeStalled: Long? = null
        while (SystemClock.uptimeMillis() - started < ALIVE_MS) {
            delay(ALIVE_STEP_MS)
            val now = SystemClock.uptimeMillis()
            val redrawn = frameHash(agent)
            // A step with no readable frame never updates the last-change time.
            if (redrawn != null && redrawn != lastHash) {
                frame = now
            }
            // The frame stall is checked before the tree stall. The reported second uses integer
            // division: a last change 4,000 ms after the start shows (4000 + 500) / 1000 = 4 s.
            if (now - frame > STALL_MS) {
                return CheckOutcome.fail(
                    "frames stopped after ${(frame - started + ALIVE_STEP_MS) / 1000} s",
                    Advice.FramesStopped,
                )
            }
            // The ticking counter is the tree's liveness evidence.
            val next = find(current.peek(), TICK)?.let(::number)
            if (next != null && next != counter) {
                treeStalled = null
            } else if (treeStalled == null) {
                treeStalled = now
            }
            val stalledSince = treeStalled
            // The tree fails once its counter has stood still for more than STALL_MS, even while
            // frames are still changing.
            if (stalledSince != null && now - stalledSince > STALL_MS) {
                return CheckOutcome.fail(
                    "tree stopped updating after ${(stalledSince - started + ALIVE_STEP_MS) / 1000} s",
                    Advice.FramesStopped,
                )
            }
            // lastHash takes the new hash even when that is null, so the next readable frame after
            // a missing one counts as a change.
            lastHash = redrawn
            counter = next
        }
        return CheckOutcome.pass("frames and tree kept changing for ${ALIVE_MS / 1000} s")
    }

    // ── Main screen ────────────────────────────────────────────────────────

    private suspend fun mainScreen(): CheckOutcome {
        val connected = shell ?: return CheckOutcome.fail("no helper", Advice.SetUpPhoneControl)
        // Without the baseline read by helper() there is nothing to compare, so the check fails
        // with Advice.Error.
        val before = mainBefore ?: return CheckOutcome.fail(
            "main screen was not readable at the start",
            Advice.Error,
        )
        // Takes one last sample under the stage name "end" before reporting.
        sampleMain(connected, "end")
        // Names only Mika or "another app"; a package that cannot be read counts as "another app".
        val who = withContext(Dispatchers.IO) {
            runCatching { connected.packageOfTask(before) }.getOrNull()
        }.let { if (it == app.packageName) "Mika" else "another app" }
        // Passes only when no stage recorded a change, and lists the stages in the order they were
        // first seen.
        val moved = mainChanged
        return when {
            moved.isEmpty() -> CheckOutcome.pass("top task unchanged ($who stayed on top)")
            else -> CheckOutcome.fail("top task changed during: ${moved.joinToString()}", Advice.MainScreenChanged)
        }
    }

    // ── Browser ────────────────────────────────────────────────────────────

    private suspend fun browser(): CheckOutcome {
        // A missing WebView package, or a lookup that throws, fails the check before anything is
        // built.
        if (runCatching { WebViewCompat.getCurrentWebViewPackage(app) }.getOrNull() == null) {
            return CheckOutcome.fail("no WebView on this device", Advice.NoWebView)
        }
        val metrics = metrics()
        // Its own WebHost/pool/screen, torn down in release().
        val built = withContext(NonCancellable + Dispatchers.Main) {
            runCatching {
                val host = WebHost(app, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
                // If the pool or screen cannot be built, the host is closed before the exception
                // is rethrown, so a failed start leaves nothing open.
                try {
                    val loader = WebViewAssetLoader.Builder()
                        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(app))
                        .build()
                    val pool = WebTabPool(app, host, assetLoaders = listOf(loader))
                    // The screen works in the TASK tab namespace and reads time from the uptime
                    // clock.
                    Web(host, pool, WebScreen(pool, TASK, host, SystemClock::uptimeMillis)).also { web = it }
                } catch (e: Exception) {
                    host.close()
                    throw e
                }
            }
        }
        val started = built.getOrElse {
            return CheckOutcome.fail("browser could not start (${it.javaClass.simpleName})", Advice.WebFailed)
        }
        // Only the first locale's language decides, and the page and its expected clicked text are
        // chosen together.
        val ar = AppLanguage.resources(app).configuration.locales[0].language == "ar"
        val page = if (ar) WEB_PAGE_AR else WEB_PAGE
        val clicked = if (ar) WEB_CLICKED_AR else WEB_CLICKED
        val navigation = started.screen.navigate(page, false)
        if (!navigation.loaded) {
            return CheckOutcome.fail("local page did not load (${navigation.error ?: "not loaded"})", Advice.WebFailed)
        }
        // The page counts as read only if the marker is found in up to MAX_CHARS (4000) characters
        // of its text.
        val read = started.screen.readPage(MAX_CHARS, 0, false)
        if (!SelfCheckText.contains(read.text, WEB_MARKER)) {
            return CheckOutcome.fail("page loaded but its text was not read", Advice.WebFailed)
        }
        val snapshot = started.screen.snapshot()
        // Matched exactly on the page's element id, with no fallback like the one in find().
        val target = snapshot.elements.firstOrNull { it.resourceId == WEB_BUTTON }
            ?: return CheckOutcome.fail("text read; button not found", Advice.WebFailed)
        // After the tap, the page text is re-read for up to VERIFY_MS until the expected clicked
        // text appears.
        started.screen.tapRef(target.ref, snapshot.snapshotId)
        return if (poll { SelfCheckText.contains(started.screen.readPage(MAX_CHARS, 0, false).text, clicked) }) {
            CheckOutcome.pass("local page loaded, text read, button tap verified")
        } else {
            CheckOutcome.fail("text read; button tap did not change the page", Advice.WebFailed)
        }
    }

    // ── Sandbox ────────────────────────────────────────────────────────────

    private suspend fun sandbox(): CheckOutcome {
        // Unsupported skips the check and names the first ABI; any other state that is not Ready
        // gives a partial result; only Ready goes on to run commands.
        val state = SandboxState.get(app)
        when (val reported = state.status.value) {
            is SandboxStatus.Unsupported ->
                return CheckOutcome.skipped(
                    "not supported on ${Build.SUPPORTED_ABIS.firstOrNull() ?: "this device"}",
                    Advice.SandboxUnsupported,
                )
            !is SandboxStatus.Ready ->
                return CheckOutcome.partial(
                    "runtime not prepared (${reported.javaClass.simpleName})",
                    Advice.SandboxNotPrepared,
                )
            else -> Unit
        }
        // Each command runs in SANDBOX_WORKSPACE with a COMMAND_MS (8 s) limit and an empty
        // trailing lambda.
        val runtime = AndroidSandbox(app, state)
        // Failures become a Result; cancellation still propagates.
        suspend fun run(command: List<String>): Result<CommandResult> = try {
            Result.success(runtime.run(SANDBOX_WORKSPACE, command, null, COMMAND_MS) {})
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        val echo = run(listOf("sh", "-c", "echo ok"))
        val echoed = echo.getOrNull()
        // The shell passes only with exit code 0 and trimmed output exactly "ok".
        val shell = echoed != null && echoed.exitCode == 0 && echoed.output.trim() == "ok"
        // A computation proves the interpreter actually ran.
        val python = run(listOf("python3", "-c", "print(1+1)"))
        val computed = python.getOrNull()
        // Python passes only with exit code 0 and trimmed output exactly "2".
        val ran = computed != null && computed.exitCode == 0 && computed.output.trim() == "2"
        val parts = "echo ${if (shell) "ok" else "failed"} (${sandboxWhat(echo)}), " +
            "python3 ${if (ran) "ok" else "failed"} (${sandboxWhat(python)})"
        // Both passing is a pass; a working shell with a failed python3 is partial; a failed shell
        // fails, whatever python3 did.
        return when {
            shell && ran -> CheckOutcome.pass(parts)
            shell -> CheckOutcome.partial(parts, Advice.SandboxFailed)
            else -> CheckOutcome.fail(parts, Advice.SandboxFailed)
        }
    }

    /**
     * A timeout is reported before the exit code, for example "timed out" rather than "exit 0, 140
     * ms"; a thrown error shows its class name.
     */
    private fun sandboxWhat(outcome: Result<CommandResult>): String =
        outcome.fold(
            onSuccess = { if (it.timedOut) "timed out" else "exit ${it.exitCode}, ${it.durationMs} ms" },
            onFailure = { "error ${it.javaClass.simpleName}" },
        )

    // ── App copies ─────────────────────────────────────────────────────────

    private suspend fun appCopies(): CheckOutcome {
        // Needs the shell from helper().
        val connected = shell ?: return CheckOutcome.fail("no helper", Advice.SetUpPhoneControl)
        // A call that throws or returns null gives a partial result with Advice.Error rather than
        // a failure.
        val others = withContext(Dispatchers.IO) { runCatching { connected.otherUsers() }.getOrNull() }
            ?: return CheckOutcome.partial("other users could not be read", Advice.Error)
        return CheckOutcome.pass("${others.size} usable other profile(s)")
    }

    /**
     * Web views are closed on the main thread and the display is released on IO, both without
     * cancellation. The fields are then cleared, and the shared shell is released only if this
     * instance acquired it in helper().
     */
    override suspend fun release() {
        // Teardown must finish even when the caller is cancelled.
        withContext(NonCancellable) {
            // Web views are closed on the main thread.
            withContext(Dispatchers.Main) {
                web?.close()
                web = null
            }
            // The display is released off the main thread.
            withContext(Dispatchers.IO) {
                display?.release()
                display = null
            }
            screen = null
            shell = null
            if (connection != null) {
                connection = null
                phone.sharedShell.release()
            }
        }
    }

    // ── Shared plumbing ────────────────────────────────────────────────────

    private fun metrics(): DisplayMetrics = DisplayMetrics().also { metrics ->
        app.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics)
    }

    /** The top task id of the main screen, or null when it cannot be read or is negative. */
    internal fun mainTop(shell: IMikaShell): Int? =
        runCatching { shell.topTaskId(Display.DEFAULT_DISPLAY) }.getOrNull()?.takeIf { it >= 0 }

    /**
     * Records [stage] when the main screen's top task differs from [mainBefore].
     * Does nothing when no baseline was read.
     */
    private suspend fun sampleMain(shell: IMikaShell, stage: String) {
        // Without a baseline, no stage is ever recorded.
        val baseline = mainBefore ?: return
        val after = withContext(Dispatchers.IO) { mainTop(shell) }
        // An unreadable top task counts as a change, and each stage name is recorded at most once,
        // however often it is sampled.
        if ((after == null || after != baseline) && stage !in mainChanged) {
            mainChanged.add(stage)
        }
    }

    /** The package that owns the top task of a display, for its proof lines. */
    private fun topPackage(shell: IMikaShell, displayId: Int): String? = runCatching {
        // A negative task id or a call that throws gives null, which never matches a package.
        shell.topTaskId(displayId).takeIf { it >= 0 }?.let(shell::packageOfTask)
    }.getOrNull()

    /** Whether the top activity on [displayId] is the self-check test page. */
    internal fun isTestPageOnTop(shell: IMikaShell, displayId: Int): Boolean =
        runCatching { shell.topActivity(displayId) }.getOrNull()?.contains("SelfCheckTargetActivity") == true

    /** Waits for the display to deliver a frame. */
    private suspend fun awaitFrame(agent: AgentDisplay): Bitmap? {
        // Tries FRAME_TRIES (20) times, POLL_MS (100 ms) apart, and returns the first available
        // frame.
        repeat(FRAME_TRIES) {
            agent.latestFrameBitmap()?.let { return it }
            delay(POLL_MS)
        }
        return null
    }

    /** A cheap whole-frame change detector for the liveness proof. */
    private fun frameHash(agent: AgentDisplay): Int? {
        // Copies every pixel into a fresh IntArray on each call, then hashes it; no frame, or a
        // copy that throws, gives null.
        val frame = agent.frames.value ?: return null
        return runCatching {
            Arrays.hashCode(IntArray(frame.width * frame.height).also {
                frame.getPixels(it, 0, frame.width, 0, 0, frame.width, frame.height)
            })
        }.getOrNull()
    }

    /**
     * Re-checks every POLL_MS until the deadline, then checks once more, so a condition that turns
     * true right at the deadline still counts; with a timeout of 0 the block runs once.
     */
    private suspend fun poll(timeoutMs: Long = VERIFY_MS, block: suspend () -> Boolean): Boolean {
        val deadline = SystemClock.uptimeMillis() + timeoutMs
        while (SystemClock.uptimeMillis() < deadline) {
            if (block()) return true
            delay(POLL_MS)
        }
        return block()
    }

    /**
     * Finds an element by its resource id, bare or package-qualified
     * (`…:id/<target>`).
     */
    internal fun find(snapshot: ScreenSnapshot, target: String): UiElement? =
        snapshot.elements.firstOrNull { it.resourceId?.let { id -> id == target || id.endsWith("/$target") } == true }
            // Fallback by role/name where an element lacks a stable id.
            ?: snapshot.elements.firstOrNull {
                // Used only when no resource id matched; an unknown target matches nothing, so
                // find() returns null.
                when (target) {
                    INPUT -> it.editable
                    BUTTON -> it.clickable && SelfCheckText.same(it.name, tr(R.string.selfcheck_target_button))
                    LIST -> it.scrollable
                    TICK -> tickText.matches(it.name)
                    COUNT -> tapsText.matches(it.name)
                    TITLE -> SelfCheckText.same(it.name, tr(R.string.selfcheck_target_title))
                    else -> false
                }
            }

    /** The names of the list's rows, in on-screen order. */
    private fun rows(snapshot: ScreenSnapshot): List<String> =
        snapshot.elements
            .filter { rowText.matches(it.name) }
            // Top to bottom.
            .sortedBy { it.bounds[1] }
            .mapNotNull { it.name }

    /** Describes what was on screen when the expected elements were not found. */
    private fun seen(snapshot: ScreenSnapshot): String {
        // Mika's own elements are listed by id or name, system packages by id or role, and other
        // apps only by element count; each entry is cut to SEEN_CHARS and at most SEEN_ELEMENTS
        // are listed.
        val pkg = snapshot.packageName
        return when {
            pkg == app.packageName -> "saw Mika, ${snapshot.elements.size} elements: " +
                snapshot.elements.take(SEEN_ELEMENTS).joinToString { (it.resourceId ?: it.name).orEmpty().take(SEEN_CHARS) }
            pkg == null -> "saw no readable window, ${snapshot.elements.size} elements"
            systemPackage(pkg) -> "saw $pkg, ${snapshot.elements.size} elements: " +
                snapshot.elements.take(SEEN_ELEMENTS).joinToString { (it.resourceId ?: it.role).orEmpty().take(SEEN_CHARS) }
            else -> "saw another app, ${snapshot.elements.size} elements"
        }
    }

    /**
     * A system package gets its element names shown; other apps do not.
     * Settings is identified through [SystemPickers].
     */
    private fun systemPackage(pkg: String): Boolean =
        pkg == SystemPickers.settingsPackage(app.packageManager) || runCatching {
            // A package that cannot be found, or a lookup that throws, counts as not a system
            // package.
            app.packageManager.getApplicationInfo(pkg, 0).flags and ApplicationInfo.FLAG_SYSTEM != 0
        }.getOrDefault(false)

    /**
     * Renders the resource with SENTINEL as its number and hands both the text and the sentinel's
     * digits to SelfCheckText.Numbered, whose matches() is used by find() and rows().
     */
    private fun numbered(resource: Int): SelfCheckText.Numbered =
        SelfCheckText.Numbered(tr(resource, SENTINEL), SENTINEL.toString())

    /**
     * Takes the last run of digits in the name; for example, "Tick 42" gives 42. No digits, or a
     * run too large for Int, gives null.
     */
    private fun number(element: UiElement): Int? =
        Regex("\\d+").findAll(element.name.orEmpty()).lastOrNull()?.value?.toIntOrNull()

    /**
     * Ok results and any result that is not Failed read as "not on top".
     */
    private fun reason(result: ActionResult): String =
        (result as? ActionResult.Failed)?.reason ?: "not on top"

    /** One decimal, independent of the user's locale. */
    internal fun format(ms: Double): String = String.format(Locale.ROOT, "%.1f", ms)

    private companion object {
        // Durations below are in milliseconds.
        const val COMMAND_MS = 8_000L
        const val HELPER_WAIT_MS = 10_000L
        const val PAGE_WAIT_MS = 5_000L
        const val SETTLE_MS = 2_000L
        const val VERIFY_MS = 2_000L
        const val ALIVE_MS = 15_000L
        const val ALIVE_STEP_MS = 500L
        /** How long frames or the tree may stand still before the check fails. */
        const val STALL_MS = 3_000L
        const val BACK_TRIES = 2
        const val BACK_MAX_PRESSES = 5
        const val LATENCY_CALLS = 5
        const val ROOT_UID = 0
        const val SHELL_UID = 2000
        // Resource ids on the test page; find() also matches them with a package prefix.
        const val COUNT = "selfcheck_count"
        const val TICK = "selfcheck_tick"
        const val INPUT = "selfcheck_input"
        const val LIST = "selfcheck_list"
        const val BUTTON = "selfcheck_button"
        const val TITLE = "selfcheck_title"
        // Stands in for the number in the test page's numbered strings.
        const val SENTINEL = 987654321
        // The texts typed into the test page's input field; ASCII and CHINESE are typed in
        // separate actions.
        const val ASCII = "Mika 123"
        const val CHINESE = "你好米卡"
        // The step used by both poll() and awaitFrame().
        const val POLL_MS = 100L
        const val FRAME_TRIES = 20
        // The minimum spread of the luma grid below which a frame counts as blank.
        const val BLANK_SPREAD = 8
        // Limits on how much of the screen seen() puts into a proof line.
        const val SEEN_ELEMENTS = 5
        const val SEEN_CHARS = 24
        const val MAX_CHARS = 4000
        // Compared by value in appLaunch's final when to choose the result and advice.
        const val SETTINGS_ON_MAIN = "Settings opened on the main screen"
        const val SETTINGS_IN_USE = "Settings is open on the main screen, so it was not opened"
        // Served through the asset loader's /assets/ path handler from the app's assets.
        const val WEB_PAGE = "https://appassets.androidplatform.net/assets/selfcheck/page.html"
        const val WEB_PAGE_AR = "https://appassets.androidplatform.net/assets/selfcheck/page-ar.html"
        // Matched exactly against element resource ids in browser(), with no fallback.
        const val WEB_BUTTON = "selfcheck-button"
        // The text the page is expected to show after one tap; the _AR constant is used instead
        // when the language is Arabic.
        const val WEB_CLICKED = "Clicked 1"
        const val WEB_CLICKED_AR = "\u0639\u062f\u062f \u0627\u0644\u0646\u0642\u0631\u0627\u062a: 1"
        // Text that must appear in the read page for the reading step to pass.
        const val WEB_MARKER = "SELFCHECK-READ-OK"
        /** The web check's own tab namespace. */
        const val TASK = "self-check"
        // The sandbox workspace used for the echo and python3 commands.
        const val SANDBOX_WORKSPACE = "self-check"

        /** Every element the test page must show for screen reading to pass. */
        val EXPECTED = listOf(TITLE, COUNT, BUTTON, INPUT, TICK, LIST)
    }
}
