/*
 * Keeps a floating overlay made of a capsule, an expandable card and a voice panel in step with
 * task runs, the capsule mode setting, app visibility, screen lock, the accessibility service and
 * a kept web page. start() merges these sources into a Snapshot, and render() turns each Snapshot
 * into Compose state through CapsuleModel. render() opens the overlay windows on the accessibility
 * service when they are needed and hides everything when they are not. Drag, hold and tap
 * callbacks and the CapsuleActions bridge change that state and then call refresh(), which renders
 * the last Snapshot again. All coroutines run on one main-thread scope, so the shared mutable
 * fields are only touched from there.
 */
package com.pelberio.mika.capsule

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewConfiguration
import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.a11y.MainScreenCapture
import com.pelberio.mika.cap.phone.a11y.OverlayDrag
import com.pelberio.mika.cap.phone.a11y.OverlayHold
import com.pelberio.mika.cap.phone.a11y.OverlayPlacement
import com.pelberio.mika.cap.phone.a11y.OverlayWindow
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.a11y.ScreenRead
import com.pelberio.mika.cap.phone.a11y.overlays
import com.pelberio.mika.cap.phone.a11y.requestScreenShare
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.cap.web.PageKeeper
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.takeover.TakeoverQueue
import com.pelberio.mika.task.DeviceStateWatcher
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.ChatCopy
import com.pelberio.mika.ui.ChatViewModel
import com.pelberio.mika.ui.Exchange
import com.pelberio.mika.ui.ExchangeStatus
import com.pelberio.mika.ui.ScreenCopy
import com.pelberio.mika.ui.ToolLabels
import com.pelberio.mika.ui.VoiceCopy
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.animationsOff
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SpeechFailure

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import java.util.UUID

/**
 * Drives the floating capsule overlay: the capsule itself, the card it expands into and the voice
 * panel shown while talking.
 */
class CapsuleController(
    internal val context: Context,
    private val tasks: TaskCenterState,
    private val foreground: AppForeground,
    internal val takeoverQueue: TakeoverQueue,
) {
    /**
     * Vertical centre of the capsule, taken when the card first opens; cardOrigin scales the card
     * out from this point.
     */
    private var anchorY = 0
    /**
     * Position of the HandedOver bar, stored as the fraction computed on drag release; place()
     * turns it back into a y.
     */
    private var barFraction = 0f
    /**
     * Last raw touch recorded by the capsule window. tapCapsule consumes it to tell a real touch,
     * which feeds double-tap detection, from a click with no touch behind it.
     */
    private var capsuleTouch: Touch? = null
    /**
     * True only while captureScreen runs, and reset in its finally block; while set, taps, talk
     * and further captures are ignored.
     */
    private var capturing = false
    /**
     * Drag region reported by the card content through onHandle; applyDrag passes an empty Rect
     * when this is null or the card is zoomed.
     */
    private var cardHandle: Rect? = null
    private var cardWindow: OverlayWindow? = null
    /**
     * Last card y set by placeCard; a card drag starts from it.
     */
    private var cardY = 0
    /**
     * Drag start positions shared by the capsule and card drag handlers; only the capsule drag
     * uses the x value.
     */
    private var dragStartX = 0
    private var dragStartY = 0
    /**
     * Shared by both drags; place() does nothing while it is set, so re-layout never fights the
     * finger.
     */
    private var dragging = false
    /**
     * Whether the card is open; render builds a card only while this is true.
     */
    internal var expanded = false
    private var fadeJob: Job? = null
    /**
     * Service on which opening the windows failed. render reports it as unavailable, so no retry
     * happens until a different service instance arrives.
     */
    private var failedOn: ScreenAccessibility? = null
    /**
     * Conversation chosen by startIn; it is passed to CapsuleCards.of when the card is picked.
     */
    internal var follow: String? = null
    /**
     * Chat card used when no run is in focus, filled by loadIdle.
     */
    internal var idle: CardView.Chat? = null
    private var imeJob: Job? = null
    internal var imeTop: Int? = null             // top edge of the keyboard, null while it is hidden
    /**
     * Latest Snapshot, so refresh() can render again without waiting for a new emission.
     */
    private var last: Snapshot? = null
    /**
     * Time of the last interaction in wall-clock ms; fade() measures idle time from it.
     */
    private var lastActive = 0L
    /**
     * Kind, pill, count and needCount from the last render; a change in these wakes the capsule.
     */
    private var look: Any? = null
    /**
     * Grows by one for each note, so every note carries its own id.
     */
    private var noteCount = 0
    private var noteJob: Job? = null
    internal var panelWindow: OverlayWindow? = null
    /**
     * Loaded turns of threadOf paired with their places; stays null until loadPast finishes.
     */
    private var past: List<PastTurn>? = null
    internal var pastTitle: String? = null
    private var placedY = 0
    private var previewJob: Job? = null
    /**
     * Key whose frames are being watched: a run key, or "kept:<id>" for a kept page. The same key
     * never restarts the watch.
     */
    private var previewKey: String? = null
    private var snap: ValueAnimator? = null
    /**
     * Idle chat being loaded while the user speaks; beginTalk compares it by identity so a
     * superseded load is ignored.
     */
    internal var talkIdle: Deferred<CardView.Chat>? = null
    /**
     * Pending single-tap expand that a second tap cancels.
     */
    private var tapJob: Job? = null
    private var threadJob: Job? = null
    /**
     * Pairs of run key and active flag for the runs of the thread's chat; any change triggers a
     * history reload.
     */
    private var threadMark: Any? = null
    internal var threadOf: String? = null
    /**
     * Job that bumps ticks when the model expects its output to change.
     */
    private var tick: Job? = null
    private var window: OverlayWindow? = null
    private var windowOn: ScreenAccessibility? = null   // the accessibility service the windows were opened on

    /**
     * The SupervisorJob keeps one failing child from cancelling the others; Main.immediate runs
     * work at once when already on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal val model = CapsuleModel(::appLabel)
    internal val flags = FeatureFlags.get(context)
    private val toolLabels: ToolLabels by lazy { ToolLabels(knownTools()) }
    /**
     * Cache of package labels so each label is looked up only once.
     */
    private val appLabels = HashMap<String, String>()
    /**
     * Last reduced Exchange for each run key; exchange() folds every new state onto it.
     */
    internal val exchanges = HashMap<String, Exchange>()

    /**
     * Compose state: the overlays recompose when it changes.
     */
    private var view by mutableStateOf<CapsuleView.Shown?>(null)
    private var card by mutableStateOf<CardView?>(null)
    internal var preview by mutableStateOf<Bitmap?>(null)
    internal var zoomed by mutableStateOf(false)
        private set
    /**
     * Dock side and fraction, read from the flags at start and written back after a drag release
     * or a side swap.
     */
    internal var dock by mutableStateOf(flags.capsuleDock())
        private set
    internal var inputUi by mutableStateOf(CardInputUi())
    /**
     * Incremented after each successful capture.
     */
    internal var flash by mutableIntStateOf(0)
        private set

    /**
     * Uses the platform double-tap timeout and touch slop.
     */
    private val taps = DoubleTap(
        ViewConfiguration.getDoubleTapTimeout(),
        ViewConfiguration.get(context).scaledTouchSlop,
    )
    /**
     * The voice provider is read through a lambda each time it is needed; the finished speech
     * reaches spoken().
     */
    internal val talk = CapsuleTalk(context, { (context.applicationContext as MikaApp).voice }, scope, ::spoken)

    internal var note by mutableStateOf<CapsuleNote?>(null)
    internal var thread by mutableStateOf<ChatThread?>(null)
        private set
    /**
     * Number of past turns shown. It starts at 10, grows by 10 in loadEarlier and goes back to 10
     * when the thread changes.
     */
    private var shownTurns = 10
    /**
     * Cache from run id to places, merged in after each loadPast.
     */
    private val placesOf = HashMap<String, List<String>>()
    private val runStore by lazy { RunStore(context) }
    /**
     * Maximum card height in px, computed in placeCard; CardOverlay converts it to dp as the
     * card's height limit.
     */
    private var cardHeight by mutableIntStateOf(0)
    private var cardFraction = flags.capsuleCardFraction()
    internal var alpha by mutableStateOf(1f)
        private set
    /**
     * Set by collapse while the card animates out; closed() finishes the reset.
     */
    private var closing by mutableStateOf(false)
    /**
     * Set once the card's enter motion has finished; from then the capsule overlay draws nothing
     * while the card is open.
     */
    private var cardOut by mutableStateOf(false)
    /**
     * Card top in px, kept for cardOrigin.
     */
    private var cardTop by mutableIntStateOf(0)

    /**
     * Its value is ignored by start(); bumping it only forces the combined flow to render again.
     */
    internal val ticks = MutableStateFlow(0)
    private val _showing = MutableStateFlow(false)
    val showing: StateFlow<Boolean> = _showing.asStateFlow()

    /**
     * Vertical drag of the card. While dragging, the window follows CardDocking.dragY; on release
     * the position is saved as a fraction.
     */
    private val cardDrag = object : OverlayDrag {
        override fun start() {
            dragging = true
            dragStartY = cardY
        }

        override fun move(dx: Float, dy: Float) {
            // Quietly ignores moves once the window or the screen area has gone.
            val card = cardWindow ?: return
            val area = area() ?: return
            if (!dragging) return
            // Area without the keyboard cut out, falling back to the keyboard-aware area.
            val base = area(false) ?: area
            card.place(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0,
                CardDocking.dragY(dragStartY, dy, base, area, cardFull(base), card.height)))
        }

        override fun end(dx: Float, dy: Float) {
            val card = cardWindow
            val area = area()
            // Read before clearing, so dragging ends up false on every path out of end().
            val wasDragging = dragging
            dragging = false
            if (!wasDragging || card == null || area == null) return
            val base = area(false) ?: area
            val full = cardFull(base)
            // The release position becomes a fraction of the full area; it is persisted, and
            // place() snaps to it.
            cardFraction = CardDocking.release(CardDocking.dragY(dragStartY, dy, base, area, full, card.height), base, full)
            flags.setCapsuleCardFraction(cardFraction)
            place()
        }
    }

    /**
     * Drag of the capsule: a free move while docked, vertical only as a bar.
     */
    private val drag = object : OverlayDrag {
        override fun start() {
            val capsule = window ?: return
            val area = area() ?: return
            // Pending taps and any snap animation are dropped, so a drag never also counts as a
            // tap and the animator does not fight the finger.
            resetTaps()
            snap?.cancel()
            wake()
            dragging = true
            // place() anchors the capsule to its docked side, but dragging uses LEFT gravity, so
            // the start x is turned into an absolute left offset.
            dragStartX = CapsuleDocking.dockedX(dock.side, area, capsule.width)
            dragStartY = placedY
        }

        override fun move(dx: Float, dy: Float) {
            val capsule = window ?: return
            val area = area() ?: return
            if (!dragging) return
            // fitY keeps the capsule within the area vertically.
            val y = CapsuleDocking.fitY(dragStartY + dy.toInt(), area, capsule.height)
            // A bar only slides vertically; the docked capsule follows the finger in x as well.
            if (isBar) capsule.place(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, y))
            else capsule.place(OverlayPlacement(Gravity.TOP or Gravity.LEFT,
                CapsuleDocking.dragX(dragStartX + dx.toInt(), area, capsule.width), y))
        }

        override fun end(dx: Float, dy: Float) {
            val capsule = window
            val area = area()
            // Every exit path clears dragging.
            if (!dragging || capsule == null || area == null) {
                dragging = false
                return
            }
            dragging = false
            val y = CapsuleDocking.fitY(dragStartY + dy.toInt(), area, capsule.height)
            if (isBar) {
                // A bar only stores its new height fraction; its dock stays as it was.
                barFraction = CapsuleDocking.fraction(y, area, dp(BAR_DP))
                place()
                return
            }
            val x = CapsuleDocking.dragX(dragStartX + dx.toInt(), area, capsule.width)
            val base = area(false) ?: area
            // The drop point picks the new dock, which is persisted; snapTo then animates from the
            // drop x to the docked x.
            dock = CapsuleDocking.release(x, y, capsule.width, capsule.height, area, base)
            flags.setCapsuleDock(dock)
            snapTo(x, y, CapsuleDocking.dockedX(dock.side, area, capsule.width))
        }
    }

    // Press and hold the capsule to talk; releasing decides whether to send, edit or cancel.
    private val talkHold = object : OverlayHold {
        // beginTalk may refuse, for example while capturing or when talk is not allowed.
        override fun start(rawX: Float, rawY: Float) {
            beginTalk(true)
        }

        override fun move(rawX: Float, rawY: Float) {
            // Only talk started by this hold follows the finger; talk started by toggling ignores
            // hold events.
            if (talk.byTouch) talk.move(rawX, rawY, dp(TARGET_SLOP_DP))
        }

        override fun end(rawX: Float, rawY: Float) {
            if (!talk.byTouch) return
            // The drop point is checked against the cancel and edit targets within the slop to
            // choose send, edit or cancel.
            talk.finish(CapsuleVoice.drop(rawX, rawY, talk.cancelAt, talk.editAt, dp(TARGET_SLOP_DP)))
        }

        override fun cancel() {
            if (talk.byTouch) talk.abort()
        }
    }

    /**
     * Bridge that the composables use to reach the controller.
     */
    internal val actions: CardActions = CapsuleActions(this)

    internal val keeper: PageKeeper
        get() = (context.applicationContext as MikaApp).pageKeeper

    /**
     * Drops the pending single-tap expand, the double-tap state and the recorded touch.
     */
    private fun resetTaps() {
        tapJob?.cancel()
        taps.reset()
        capsuleTouch = null
    }

    fun start() {
        val screen = DeviceStateWatcher(context) { -1 }
        // The inner combine builds a Snapshot from five sources. The outer one adds the kept page
        // and re-runs on every tick, and each result goes to render.
        scope.launch {
            combine(
                combine(
                    runs(),
                    flags.capsuleModeChanges(),
                    foreground.visible,
                    screen.locked,
                    ScreenAccessibility.instance,
                ) { runs, mode, visible, locked, service -> Snapshot(runs, mode, visible, locked, service) },
                ticks,
                keeper.page,
            ) { snapshot, _, page -> snapshot.copy(kept = page) }
                .collect(::render)
        }
        // Starting or stopping talk re-renders, because the capsule and the voice panel depend on
        // it.
        scope.launch {
            snapshotFlow { talk.active }.collect { refresh() }
        }
        scope.launch {
            tasks.summarizing.collect { rebuildThread() }
        }
        scope.launch {
            // A deleted conversation is dropped from the model and from the card state.
            ConversationStore.shared(context).deletions.collect(::forget)
        }
        scope.launch {
            val store = ConversationStore.shared(context)
            // Only changes to the open thread's conversation reload its history.
            store.changes.collect { id ->
                if (id == threadOf) loadPast(id)
            }
        }
        context.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                // Pending taps are dropped, the overlays are placed at once, and they are placed
                // again after ROTATE_SETTLE_MS.
                resetTaps()
                place()
                // Place again once the rotation has settled.
                scope.launch {
                    delay(ROTATE_SETTLE_MS)
                    place()
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onLowMemory() {}
        })
    }

    /**
     * Turns the live list of task runs into a flow of CapsuleRun lists, re-wired whenever the list
     * changes.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun runs(): Flow<List<CapsuleRun>> {
        // combine waits until every inner flow has emitted. onStart emits this previous list
        // first, so adding a run does not leave the capsule without data in the meantime.
        var previous = emptyList<CapsuleRun>()
        return tasks.runs.flatMapLatest { all ->
            if (all.isEmpty()) {
                // combine over an empty list of flows would never emit, so an empty list is
                // emitted explicitly.
                flowOf(emptyList())
            } else {
                combine(all.map { run ->
                    combine(run.state, run.activities) { state, acts -> CapsuleRun(run, state, exchange(run, state, acts)) }
                }) { it.toList() }
                    .onStart { emit(previous) }
                    .onEach { previous = it }
            }
        }
    }

    /**
     * Starts from the stored exchange for this run, or a fresh Working one built from the goal. It
     * applies the latest activities and task state, stores the result and returns it.
     */
    internal fun exchange(r: TaskRun, s: TaskState, acts: List<RunEvent.Activity>): Exchange {
        val base = exchanges[r.key] ?: Exchange(r.goal, emptyList(), ExchangeStatus.Working, true)
        val next = ChatViewModel.reduce(base.copy(activities = acts), s, ::appLabel, toolLabels::label)
        exchanges[r.key] = next
        return next
    }

    /**
     * Decides from a Snapshot whether the capsule shows, which card it shows and where the windows
     * sit. It opens windows when needed or hides everything.
     */
    private fun render(s: Snapshot) {
        last = s
        val service = s.service
        val on = windowOn
        // The service changed: talk is aborted and the windows from the old one are forgotten, so
        // openWindows runs on the new service.
        if (on != null && on != service) {
            talk.abort()
            window = null
            cardWindow = null
            panelWindow = null
            windowOn = null
        }
        // The overlay is usable only with a service that is not the one that already failed.
        val inputs = CapsuleInputs(s.runs, s.mode, s.mikaInForeground, !s.locked,
            service != null && service != failedOn, expanded, s.kept)
        // Any result that is not Shown is treated as hidden.
        val shown = model.update(inputs, System.currentTimeMillis()) as? CapsuleView.Shown
        // Arms a tick for the next moment at which the model's output changes by time alone.
        schedule(model.nextChangeAt)
        if (shown == null || service == null) {
            hide()
            return
        }
        // A handed-over run becomes a bar, so any open card is reset.
        if (shown.kind == CapsuleKind.HandedOver) resetCard()
        view = shown
        card = if (expanded) CapsuleCards.of(model.cardRuns(), follow, idle, s.kept) else null
        // If expanded but no card can be built, the card state is reset.
        if (expanded && card == null) resetCard()
        updateThread(card as? CardView.Chat, s.runs)
        // The keyboard input closes when the current card no longer takes input.
        if (inputUi.open && card?.let { CapsuleCards.input(it) } == null) closeInput()
        val detail = card as? CardView.Detail
        val kept = card as? CardView.Kept
        // A kept page always previews its own frames; a run preview is watched only when a Detail
        // card shows the screen, and otherwise the watch stops.
        if (kept != null) {
            watchKept(kept.page.id)
        } else {
            watchPreview(detail?.takeIf { CapsuleCards.showsScreen(it.content) }?.run?.run?.key)
        }
        // Windows open lazily on first need; if they cannot open, nothing is shown.
        if ((window ?: openWindows(service)) == null) {
            view = null
            card = null
            _showing.value = false
            return
        }
        applyDrag()
        place()
        // A change in what the capsule shows wakes it to full opacity; otherwise fading carries
        // on.
        val newLook = listOf(shown.kind, shown.pill, shown.count, shown.needCount)
        if (newLook != look) {
            look = newLook
            resetTaps()
            wake()
        } else {
            fade()
        }
        _showing.value = true
    }

    /**
     * Opens a non-touchable voice panel, the capsule and then the card, which is tried only if the
     * capsule opened. If the capsule or card fails, the windows already opened are closed and this
     * service is remembered in failedOn.
     */
    private fun openWindows(service: ScreenAccessibility): OverlayWindow? {
        val host = service.overlays()
        val panel = host.open(OverlayPlacement(Gravity.TOP or Gravity.LEFT), touchable = false) { VoicePanelOverlay() }
        val capsule = host.open(OverlayPlacement(Gravity.TOP or Gravity.RIGHT)) { CapsuleOverlay() }
        val cardW = capsule?.let {
            host.open(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL), ::outside) { CardOverlay() }
        }
        if (capsule != null && cardW != null) {
            window = capsule
            cardWindow = cardW
            panelWindow = panel
            windowOn = service
            // Both windows re-place when their size changes.
            for (w in listOf(capsule, cardW)) w.onResize(::place)
            // Each touch wakes the capsule and is recorded for tapCapsule's double-tap logic.
            capsule.onTouch { e ->
                wake()
                capsuleTouch = Touch(e.eventTime, e.rawX, e.rawY, e.source)
            }
            cardW.onTouch { wake() }
            cardW.onBack(::back)
            // Starts polling the keyboard top for this service.
            watchIme(service)
            return capsule
        }
        capsule?.close()
        panel?.close()
        failedOn = service
        Log.w(TAG, "capsule overlay unavailable, falling back to notifications")
        return null
    }

    internal fun refresh() {
        last?.let { render(it) }
    }

    /**
     * Clears every reference to a deleted conversation. An open card falls back to a blank chat, a
     * closed one to no idle chat.
     */
    private fun forget(id: String) {
        model.forget(id)
        if (follow == id) follow = null
        if (idle?.conversationId == id) idle = if (expanded) CardView.Chat(conversationId = null) else null
        refresh()
    }

    /**
     * Tears everything down: timers, drag state, talk, note, all three windows and the card. The
     * next render with a Shown view opens the windows again.
     */
    private fun hide() {
        resetTaps()
        snap?.cancel()
        fadeJob?.cancel()
        look = null
        imeJob?.cancel()
        imeJob = null
        imeTop = null
        dragging = false
        talk.abort()
        talkIdle = null
        noteJob?.cancel()
        note = null
        window?.close()
        window = null
        cardWindow?.close()
        cardWindow = null
        panelWindow?.close()
        panelWindow = null
        windowOn = null
        view = null
        resetCard()
        card = null
        _showing.value = false
    }

    /**
     * Returns the card to its closed state, including input, zoom, preview watch and thread.
     */
    private fun resetCard() {
        expanded = false
        closing = false
        cardOut = false
        follow = null
        zoomed = false
        cardHandle = null
        closeInput()
        inputUi = inputUi.collapsed()
        watchPreview(null)
        updateThread(null, emptyList())
    }

    /**
     * The window must be focusable for the keyboard to appear; calling this again while input is
     * open does nothing.
     */
    internal fun openInput() {
        if (inputUi.open) return
        cardWindow?.setFocusable(true)
        inputUi = inputUi.copy(open = true)
    }

    private fun closeInput() {
        if (!inputUi.open) return
        inputUi = inputUi.copy(open = false)
        cardWindow?.setFocusable(false)
    }

    /**
     * Back closes the innermost layer first: input, then zoom, then the card.
     */
    internal fun back() {
        if (inputUi.open) closeInput()
        else if (zoomed) zoom(false)
        else if (expanded) collapse()
    }

    internal fun zoom(on: Boolean) {
        zoomed = on
        applyDrag()
    }

    /**
     * Needs a card that takes input and either trimmed text or an attached screen. The input is
     * cleared before sending.
     */
    internal fun send() {
        val text = inputUi.draft.trim()
        val shot = inputUi.screen?.shot
        val c = card ?: return
        val kind = CapsuleCards.input(c)?.kind ?: return
        if (text.isEmpty() && shot == null) return
        inputUi = CardInputUi()
        cardWindow?.setFocusable(false)
        // With a screen, sending goes through deliver, which saves the screen asynchronously.
        if (shot != null) deliver(c, kind, shot, text)
        else submit(c, kind, text, CapsuleCards.conversationOf(c))
        refresh()
    }

    /**
     * Routes the text by input kind. Steer starts a new task in the run's conversation under a
     * fresh UUID, Answer replies to the run, and Continue starts a task in the run's conversation.
     * Start uses the given conversation or a new one. A Kept card has no run, so only Start does
     * anything for it.
     */
    private fun submit(c: CardView, kind: CardInputKind, text: String, conversationId: String?) {
        val run = when (c) {
            is CardView.Detail -> c.run.run
            is CardView.Chat -> c.run?.run
            is CardView.Kept -> null
        }
        when (kind) {
            CardInputKind.Steer -> if (run != null) {
                TaskService.start(context, text, run.conversationId, UUID.randomUUID().toString())
            }
            CardInputKind.Answer -> if (run != null) TaskService.answer(context, text, run.key)
            CardInputKind.Continue -> if (run != null) startIn(run.conversationId, text)
            CardInputKind.Start -> startIn(conversationId ?: ConversationStore.shared(context).newConversation(), text)
        }
    }

    private fun deliver(c: CardView, kind: CardInputKind, shot: CapturedScreen, words: String) {
        val access = (context.applicationContext as MikaApp).appAccess.current()
        // A screen with no source packages, or with any package that may no longer be shared, is
        // dropped with a toast.
        if (shot.sourcePackages.isEmpty() || !shot.sourcePackages.all { access.canShare(it) }) {
            inputUi = inputUi.copy(screen = null)
            Toast.makeText(context, tr(R.string.appaccess_share_expired), Toast.LENGTH_SHORT).show()
            return
        }
        // Cards without a conversation get a new one so the saved screen has an owner.
        val conversationId = CapsuleCards.conversationOf(c) ?: ConversationStore.shared(context).newConversation()
        scope.launch {
            // A failed save is logged and puts the words back in an empty draft, so the send can
            // be retried.
            val saved = runCatching {
                (context.applicationContext as MikaApp).userScreens.save(conversationId, shot)
            }
                .onFailure { Log.w(TAG, "could not save the screen", it) }
                .getOrNull() ?: run {
                    if (inputUi.draft.isEmpty()) inputUi = inputUi.copy(draft = words)
                    refresh()
                    return@launch
                }
            // Sharing may have been revoked while the screen was being saved.
            val now = (context.applicationContext as MikaApp).appAccess.current()
            if (shot.sourcePackages.any { !now.canShare(it) }) {
                inputUi = inputUi.copy(screen = null)
                Toast.makeText(context, tr(R.string.appaccess_share_expired), Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The message refers to the saved screen by id, followed by the spoken or typed words.
            submit(c, kind, UserScreenMessage.compose(saved.id, words), conversationId)
            refresh()
        }
    }

    /**
     * Double-tap action: load the idle chat if the capsule is idle, open the card, then attach a
     * fresh capture.
     */
    internal fun previewScreen() {
        val v = view ?: return
        if (capturing) return
        scope.launch {
            if (v.kind == CapsuleKind.Idle) idle = loadIdle()
            open()
            refresh()
            captureForCard()
        }
    }

    /**
     * The thumbnail is decoded off the main thread and attached only if the card is still open
     * when decoding ends.
     */
    internal fun captureForCard() {
        if (capturing) return
        scope.launch {
            val screen = captureScreen() ?: return@launch
            val thumb = withContext(Dispatchers.Default) {
                BitmapFactory.decodeByteArray(screen.jpeg, 0, screen.jpeg.size).asImageBitmap()
            }
            if (expanded) inputUi = inputUi.copy(screen = PendingScreen(screen, thumb))
        }
    }

    /**
     * Takes a shot of the app under the overlays, or returns null. It asks for share permission
     * per source package and checks again before and after the shot that the foreground packages
     * and permissions have not changed.
     */
    internal suspend fun captureScreen(): CapturedScreen? {
        // Hides a window during the block only when it has a height; zero-height windows are left
        // alone.
        suspend fun <T> hidden(w: OverlayWindow, block: suspend () -> T): T =
            if (w.height > 0) w.hiddenWhile(block) else block()

        val service = windowOn ?: return null
        val capsule = window ?: return null
        val cardW = cardWindow ?: return null
        capturing = true
        try {
            // Closing the input and polling for up to IME_GONE_MS keeps the keyboard out of the
            // shot.
            if (inputUi.open) {
                closeInput()
                // Give the keyboard a moment to go away so it isn't in the shot.
                withTimeoutOrNull(IME_GONE_MS) {
                    while (imeTop != null) delay(IME_POLL_MS)
                }
            }
            val store = (context.applicationContext as MikaApp).appAccess
            val sources = MainScreenCapture.sourcePackages(service) ?: return null
            // Captures are refused when this app itself is on screen or app access is unavailable.
            if (context.packageName in sources || !store.current().available) return null
            // Any source package not yet shareable is asked for; one refusal aborts the capture.
            for (pkg in sources) {
                if (!store.current().canShare(pkg) && !requestScreenShare(service, store, pkg, appLabel(pkg))) return null
            }
            // Runs with the card hidden and checks the sources and permissions again right before
            // the shot.
            val capture: suspend () -> Pair<ScreenAccessibility.MainShot, ScreenRead>? = {
                hidden(cardW) {
                    if (MainScreenCapture.sourcePackages(service) == sources && sources.all { store.current().canShare(it) }) {
                        service.mainShot() to service.read()
                    } else {
                        null
                    }
                }
            }
            // The capsule is hidden around the card-hidden capture, so neither overlay is in the
            // shot.
            val (shot, read) = hidden(capsule, capture) ?: return null
            // The screen changed or sharing was revoked during the shot, so the bitmap is freed
            // and nothing is returned.
            if (MainScreenCapture.sourcePackages(service) != sources || !sources.all { store.current().canShare(it) }) {
                (shot as? ScreenAccessibility.MainShot.Ok)?.bitmap?.recycle()
                return null
            }
            flash++
            wake()
            val area = service.overlays().area()
            // The top and bottom insets of the overlay area are passed to the builder.
            val result = MainScreenCapture.build(service, shot, read, area.insetTop, area.insetBottom) {
                ConfirmationNotifier.appLabel(context, it)
            }
            // A last check after building, since building can take time.
            if (!sources.all { store.current().canShare(it) }) return null
            if (MainScreenCapture.sourcePackages(service) != sources) return null
            val taken = (result as? MainScreenCapture.Result.Captured)?.shot ?: return null
            return CapturedScreen(taken.jpeg, taken.screen, sources)
        } finally {
            capturing = false
        }
    }

    /**
     * Starts the task and follows its conversation. The idle card keeps its title for the same
     * conversation and otherwise takes the plain text as title.
     */
    private fun startIn(conversationId: String, text: String) {
        TaskService.start(context, text, conversationId)
        follow = conversationId
        idle = idle?.let {
            CardView.Chat(conversationId,
                title = if (it.target == conversationId) it.title else ScreenCopy.plain(text))
        }
    }

    private fun openIdle() {
        scope.launch {
            idle = loadIdle()
            open()
            refresh()
        }
    }

    /**
     * Reads on the IO dispatcher. CapsuleIdle.chat picks between the current chat and the newest
     * conversation, titling by stored title or first user text. Any failure gives a blank chat.
     */
    internal suspend fun loadIdle(): CardView.Chat = withContext(Dispatchers.IO) {
        runCatching {
            val store = ConversationStore.shared(context)
            val latest = store.list().firstOrNull()?.let { summary ->
                CardView.Chat(summary.id, title = summary.title?.let { ScreenCopy.plain(it) })
            }
            CapsuleIdle.chat(store.currentChat(), latest) { id ->
                (store.title(id) ?: store.turns(id).firstOrNull()?.userText)?.let { ScreenCopy.plain(it) }
            }
        }.getOrElse { CardView.Chat(conversationId = null) }
    }

    /**
     * Keeps the thread in step with the card's chat. With no target it clears the thread, leaving
     * an empty thread for a chat card and none otherwise.
     */
    private fun updateThread(chat: CardView.Chat?, runs: List<CapsuleRun>) {
        val target = chat?.target
        if (target == null) {
            threadJob?.cancel()
            threadOf = null
            past = null
            threadMark = null
            shownTurns = 10
            thread = if (chat != null) ChatThread(emptyList()) else null
            return
        }
        // Reload the history whenever a run of this chat starts, ends or changes activity.
        val mark = runs.filter { it.conversationId == target }.map { it.key to TaskService.isActive(it.state) }
        // A new target drops the old history and resets the turn count.
        if (target != threadOf) {
            threadOf = target
            past = null
            shownTurns = 10
            thread = null
        }
        if (mark != threadMark) {
            threadMark = mark
            loadPast(target)
        }
        rebuildThread()
    }

    /**
     * Builds the shown thread from the loaded turns plus a live tail of runs not yet saved as
     * turns, matched by run id.
     */
    internal fun rebuildThread() {
        val of = threadOf ?: return
        val turns = past ?: return
        val live = CapsuleThreads.liveTail(model.cardRuns(), of, turns.mapNotNull { it.turn.runId }.toSet())
        // The lambda gives places for live runs from their current exchange activities.
        val built = CapsuleThreads.build(turns, shownTurns, live, tasks.summarizing.value) {
            CapsuleThreads.places(it.run.exchange?.activities ?: emptyList(), ::appLabel)
        }
        thread = pastTitle?.let { built.copy(title = it) } ?: built
    }

    /**
     * Copies placesOf and shownTurns before launching, because the IO block runs off the main
     * thread. Places are computed only for the last n turns whose run is not cached. Places are
     * cached even when the thread has since changed, but the result is then discarded.
     */
    internal fun loadPast(id: String) {
        threadJob?.cancel()
        val known = HashMap(placesOf)
        val n = shownTurns
        threadJob = scope.launch {
            val (turns, places) = withContext(Dispatchers.IO) {
                val all = ConversationStore.shared(context).turns(id)
                val found = HashMap(known)
                for (turn in all.takeLast(n)) {
                    val runId = turn.runId ?: continue
                    if (runId !in found) found[runId] = placesIn(runId)
                }
                all to found
            }
            val title = withContext(Dispatchers.IO) { ConversationStore.shared(context).title(id) }
            placesOf.putAll(places)
            if (threadOf != id) return@launch
            pastTitle = title
            past = turns.map { turn -> PastTurn(turn, turn.runId?.let { placesOf[it] } ?: emptyList()) }
            rebuildThread()
        }
    }

    /**
     * Any failure reading run events gives no places.
     */
    internal fun placesIn(runId: String): List<String> = runCatching {
        CapsuleThreads.places(runStore.events(runId).filterIsInstance<RunEvent.Activity>()) {
            ConfirmationNotifier.appLabel(context, it)
        }
    }.getOrDefault(emptyList())

    /**
     * Adds ten turns only while more are stored. With 25 turns, 10 becomes 20 and then 30, after
     * which 25 <= 30 stops it.
     */
    internal fun loadEarlier() {
        val of = threadOf ?: return
        val turns = past ?: return
        if (turns.size <= shownTurns) return
        shownTurns += 10
        loadPast(of)
    }

    /**
     * Polls the keyboard top every IME_POLL_MS until cancelled, re-placing only when it changes.
     */
    private fun watchIme(service: ScreenAccessibility) {
        imeJob?.cancel()
        imeJob = scope.launch {
            while (true) {
                val top = service.overlays().imeTop()
                if (top != imeTop) {
                    imeTop = top
                    place()
                }
                delay(IME_POLL_MS)
            }
        }
    }

    /**
     * A null time cancels the tick. A time already past makes the delay return at once.
     */
    private fun schedule(at: Long?) {
        tick?.cancel()
        tick = at?.let {
            scope.launch {
                delay(it - System.currentTimeMillis())
                ticks.value = ticks.value + 1
            }
        }
    }

    private fun wake() {
        lastActive = System.currentTimeMillis()
        fade()
    }

    /**
     * An open card stays fully opaque. Otherwise CapsuleFade gives the alpha for the idle time,
     * and fade re-runs once 3000 ms have passed since the last activity. For example, idleFor 1200
     * schedules a re-run in 1800 ms.
     */
    internal fun fade() {
        fadeJob?.cancel()
        val v = view ?: return
        val idleFor = System.currentTimeMillis() - lastActive
        alpha = if (expanded) 1f else CapsuleFade.alpha(v.kind, v.needCount, v.pill, idleFor)
        if (!expanded && idleFor < 3000L) {
            fadeJob = scope.launch {
                delay(3000L - idleFor)
                fade()
            }
        }
    }

    /**
     * Follows one run's frames, skipping repeats by sameFrame and working on the Default
     * dispatcher. An unknown run key leaves the preview empty.
     */
    private fun watchPreview(key: String?) {
        if (key == previewKey) return
        previewKey = key
        previewJob?.cancel()
        previewJob = null
        preview = null
        zoomed = false
        if (key != null) {
            val run = runFor(key)
            if (run != null) {
                previewJob = scope.launch {
                    run.frames.filterNotNull()
                        .previewFrames(same = ::sameFrame)
                        .flowOn(Dispatchers.Default)
                        .collect { preview = it }
                }
            }
        }
    }

    /**
     * The "kept:" prefix keeps page keys apart from run keys in previewKey.
     */
    private fun watchKept(id: Long) {
        val key = "kept:$id"
        if (key == previewKey) return
        previewKey = key
        previewJob?.cancel()
        preview = null
        zoomed = false
        previewJob = scope.launch {
            keeper.frames().filterNotNull()
                .previewFrames(same = ::sameFrame)
                .flowOn(Dispatchers.Default)
                .collect { preview = it }
        }
    }

    // With ime, the area shrinks to end above the keyboard.
    private fun area(ime: Boolean = true): DockArea? {
        // Null whenever no windows are open on a service.
        val a = windowOn?.overlays()?.area() ?: return null
        val room = room()
        val base = DockArea.of(a, dp(EDGE_MARGIN_DP), dp(TOP_GAP_DP), room)
        return if (ime) base.above(imeTop, dp(TOP_GAP_DP), room) else base
    }

    /**
     * Shadow room around the overlays, converted to px.
     */
    private fun room(): Int = dp(CapsuleShadowRoom.value.toInt())

    private val isBar: Boolean
        get() = view?.kind == CapsuleKind.HandedOver

    /**
     * Places the card first, then the capsule. Nothing moves during a drag or a snap animation,
     * and a capsule that has not measured yet counts as pill height.
     */
    internal fun place() {
        val capsule = window ?: return
        if (dragging || snap?.isRunning == true) return
        val area = area() ?: return
        placeCard(area)
        val height = capsule.height.coerceAtLeast(dp(PILL_DP))
        // A bar is centred horizontally at its stored height fraction.
        if (isBar) {
            placedY = CapsuleDocking.fitY(CapsuleDocking.y(barFraction, area, dp(BAR_DP)), area, height)
            capsule.place(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, placedY))
            return
        }
        val d = dock
        // The y comes from the keyboard-free area and is then fitted above the keyboard, so the
        // keyboard pushes the capsule up without changing its saved fraction.
        val base = area(false) ?: area
        val y = CapsuleDocking.fitY(CapsuleDocking.y(d.fraction, base, dp(PILL_DP)), base, height)
        placedY = CapsuleDocking.fitY(y, area, height)
        val side = if (d.side == DockSide.Left) Gravity.LEFT else Gravity.RIGHT
        capsule.place(OverlayPlacement(side or Gravity.TOP, CapsuleDocking.edgeOffset(d.side, area), placedY))
    }

    /**
     * A chat card reserves its full maximum height plus shadow room on both sides; other cards
     * reserve at least a pill's height.
     */
    private fun placeCard(a: DockArea) {
        val w = cardWindow ?: return
        val c = card ?: return
        windowOn?.overlays()?.area()?.let { cardHeight = CardDocking.maxHeight(it.height, a, room()) }
        val base = area(false) ?: a
        val min = if (c is CardView.Chat) cardHeight + room() * 2 else dp(PILL_DP)
        cardY = CardDocking.y(cardFraction, base, a, cardFull(base), maxOf(w.height, min))
        cardTop = cardY
        w.place(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, cardY))
    }

    /**
     * Maximum card height plus shadow room above and below; with no overlay area the screen height
     * counts as 0.
     */
    private fun cardFull(base: DockArea): Int =
        CardDocking.maxHeight(windowOn?.overlays()?.area()?.height ?: 0, base, room()) + room() * 2

    /**
     * The capsule is always draggable. Hold-to-talk is attached only when talk is allowed, with a
     * 400 ms hold. The card drags only from its handle, and not at all while zoomed.
     */
    private fun applyDrag() {
        window?.draggable(drag)
        val canTalk = canTalk()
        if (!canTalk && talk.active) talk.abort()
        window?.holdable(if (canTalk) talkHold else null, 400L)
        cardWindow?.draggable(cardDrag, (if (zoomed) null else cardHandle) ?: Rect())
    }

    /**
     * Skips re-applying when the handle has not moved.
     */
    internal fun onHandle(r: Rect) {
        if (r == cardHandle) return
        cardHandle = r
        applyDrag()
    }

    /**
     * Animates the capsule from the drop x to the docked x with LEFT gravity. When the animation
     * ends, place() applies the docked gravity. With animations off or no distance it places at
     * once.
     */
    private fun snapTo(fromX: Int, y: Int, toX: Int) {
        val capsule = window ?: return
        placedY = y
        if (!animationsOff(context) && fromX != toX) {
            snap = ValueAnimator.ofInt(fromX, toX).setDuration(SNAP_MS).apply {
                addUpdateListener {
                    capsule.place(OverlayPlacement(Gravity.TOP or Gravity.LEFT, it.animatedValue as Int, y))
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        snap = null
                        place()
                    }
                })
                start()
            }
            return
        }
        place()
    }

    /**
     * The side flips and is persisted; the height fraction stays.
     */
    internal fun swapSide() {
        resetTaps()
        dock = dock.copy(side = if (dock.side == DockSide.Left) DockSide.Right else DockSide.Left)
        flags.setCapsuleDock(dock)
        place()
    }

    /**
     * Talk needs the voice panel, a capsule that is not a bar, and speech that is not turned off.
     */
    internal fun canTalk(): Boolean =
        panelWindow != null && !isBar &&
            (context.applicationContext as MikaApp).speech.choice.value != SpeechChoice.Off

    /**
     * A second toggle while talk that did not come from touch is still running sends it; otherwise
     * talk starts.
     */
    internal fun toggleTalk() {
        if (talk.active && !talk.byTouch && !talk.released) talk.finish(CapsuleVoice.Drop.Send)
        else beginTalk(false)
    }

    /**
     * Ignored while capturing, while talk is still running, or when talk is not allowed.
     */
    private fun beginTalk(byTouch: Boolean) {
        val v = view ?: return
        if (capturing || (talk.active && !talk.released) || !canTalk()) return
        resetTaps()
        wake()
        clearNote()
        // With no run to talk to, load the idle chat while the user speaks.
        val loading = if (v.kind == CapsuleKind.Idle) scope.async { loadIdle() } else null
        when (talk.begin(CapsuleVoice.title(CapsuleCards.of(model.cardRuns(), follow, idle)), byTouch)) {
            CapsuleTalk.Begin.Started -> {
                talkIdle?.cancel()
                // The identity check below keeps a load from an earlier talk from overwriting
                // idle.
                talkIdle = loading
                if (loading != null) {
                    scope.launch {
                        val chat = loading.await()
                        if (talkIdle === loading) idle = chat
                    }
                }
            }
            CapsuleTalk.Begin.NoPermission -> {
                loading?.cancel()
                showNote(tr(R.string.capsule_voice_need_mic), CapsuleKind.Failed, true, NOTE_LONG_MS)
            }
            is CapsuleTalk.Begin.Unavailable -> {
                loading?.cancel()
                showNote(tr(R.string.capsule_voice_not_ready), CapsuleKind.Failed, true, NOTE_LONG_MS)
            }
        }
    }

    /**
     * Takes over the pending idle load. Finished speech waits for it and then sends or edits. A
     * problem cancels it and shows a note, and any other outcome just cancels it.
     */
    internal fun spoken(drop: CapsuleVoice.Drop, state: HoldToTalk.State) {
        val loading = talkIdle
        talkIdle = null
        when (state) {
            is HoldToTalk.State.Done -> scope.launch {
                loading?.await()?.let { idle = it }
                when (drop) {
                    CapsuleVoice.Drop.Send -> sendSpoken(state.text)
                    CapsuleVoice.Drop.Edit -> editSpoken(state.text)
                    else -> Unit
                }
            }
            is HoldToTalk.State.Problem -> {
                loading?.cancel()
                when (val why = state.why) {
                    // No failure reason means nothing was recognised, shown as a short note.
                    null -> showNote(VoiceCopy.NO_MATCH, CapsuleKind.Failed, false, NOTE_SHORT_MS)
                    SpeechFailure.NoPermission ->
                        showNote(tr(R.string.capsule_voice_need_mic), CapsuleKind.Failed, true, NOTE_LONG_MS)
                    is SpeechFailure.Unavailable ->
                        showNote(tr(R.string.capsule_voice_not_ready), CapsuleKind.Failed, true, NOTE_LONG_MS)
                    else -> showNote(VoiceCopy.failure(why), CapsuleKind.Failed, false, NOTE_LONG_MS)
                }
            }
            else -> loading?.cancel()
        }
    }

    /**
     * If the current card takes input, the text is submitted and confirmed with a short note.
     * Otherwise the card opens with the text placed in the draft.
     */
    internal fun sendSpoken(text: String) {
        val c = CapsuleCards.of(model.cardRuns(), follow, idle)
        val kind = c?.let { CapsuleCards.input(it) }?.kind
        if (c != null && kind != null) {
            submit(c, kind, text, CapsuleCards.conversationOf(c))
            showNote(CapsuleVoice.sent(kind, text), CapsuleKind.Done, false, NOTE_SENT_MS)
            refresh()
            return
        }
        open()
        inputUi = inputUi.withSpoken(text)
        refresh()
    }

    internal fun editSpoken(text: String) {
        open()
        inputUi = inputUi.withSpoken(text)
        refresh()
        if (card?.let { CapsuleCards.input(it) } != null) openInput()
    }

    /**
     * Each note gets a new id and clears itself after ms unless another note replaces it.
     */
    private fun showNote(text: String, kind: CapsuleKind, opensMika: Boolean, ms: Long) {
        resetTaps()
        note = CapsuleNote(text, kind, opensMika, ++noteCount)
        wake()
        noteJob?.cancel()
        noteJob = scope.launch {
            delay(ms)
            note = null
        }
    }

    private fun clearNote() {
        noteJob?.cancel()
        note = null
    }

    /**
     * A tap on a note only clears it, opening the app when the note asks to.
     */
    internal fun tapCapsule() {
        val shownNote = note
        clearNote()
        if (shownNote != null) {
            resetTaps()
            if (shownNote.opensMika) open(null)
            return
        }
        val touch = capsuleTouch
        capsuleTouch = null
        val age = touch?.let { SystemClock.uptimeMillis() - it.at }
        // For example, a touch at 1000 and now 1200 with a 300 ms timeout gives age 200, which is
        // in range. A click with no recent touch expands directly.
        if (touch != null && age != null && age in 0L..taps.timeoutMs) {
            tap(touch)
            return
        }
        resetTaps()
        expand()
    }

    private fun tap(touch: Touch) {
        if (capturing) return
        // A second tap cancels the pending expand and takes a preview instead.
        when (taps.tap(touch.at, touch.x, touch.y, touch.source)) {
            DoubleTap.Tap.Double -> {
                tapJob?.cancel()
                previewScreen()
            }
            DoubleTap.Tap.First -> {
                tapJob?.cancel()
                // A single tap only expands once no second tap can follow.
                tapJob = scope.launch {
                    delay(taps.timeoutMs)
                    if (taps.settle(SystemClock.uptimeMillis())) expand()
                }
            }
        }
    }

    /**
     * An idle capsule loads its chat before opening. Otherwise the card opens at once and the idle
     * chat refreshes afterwards.
     */
    internal fun expand() {
        val v = view ?: return
        if (v.kind == CapsuleKind.Idle) {
            openIdle()
            return
        }
        open()
        refresh()
        scope.launch {
            val chat = loadIdle()
            if (chat != idle) {
                idle = chat
                refresh()
            }
        }
    }

    internal fun open() {
        // The anchor is set only on the first open, so re-opening keeps the origin.
        if (!expanded) anchorY = placedY + (window?.height ?: 0) / 2
        expanded = true
        closing = false
    }

    /**
     * A touch outside the card un-zooms first and otherwise collapses.
     */
    internal fun outside() {
        if (zoomed) zoom(false)
        else if (expanded) collapse()
    }

    internal fun freshChat(fresh: Boolean) {
        idle = idle?.copy(fresh = fresh)
        refresh()
    }

    /**
     * With animations on, the card is marked closing and closed() finishes after the exit motion.
     * Otherwise the reset is immediate.
     */
    internal fun collapse() {
        if (!expanded) return
        closeInput()
        if (closing) return
        if (!animationsOff(context) && card != null) {
            closing = true
            return
        }
        resetCard()
        refresh()
    }

    /**
     * Runs after the exit motion, and only if a close is still pending.
     */
    internal fun closed() {
        if (!closing) return
        resetCard()
        refresh()
    }

    // The card grows out of the capsule: from the docked side, at the capsule's height.
    private fun cardOrigin(size: Size): TransformOrigin {
        val y = if (size.height > 0f) ((anchorY - cardTop) / size.height).coerceIn(0f, 1f) else 0f
        return TransformOrigin(if (dock.side == DockSide.Right) 1f else 0f, y)
    }

    internal fun runFor(key: String): TaskRun? = tasks.runs.value.firstOrNull { it.key == key }

    @Composable
    private fun CardOverlay() {
        val c = card ?: return
        MikaTheme(reduceMotion = animationsOff(context)) {
            // With no measured height yet, the card has no height limit.
            val maxHeight = if (cardHeight > 0) with(LocalDensity.current) { cardHeight.toDp() } else Dp.Unspecified
            OverlayMotion(!closing, ::cardOrigin, ::closed, { cardOut = true }) {
                CardOverlayContent(c, this@CapsuleController, maxHeight)
            }
        }
    }

    @Composable
    private fun VoicePanelOverlay() {
        // The panel spans the capsule's height minus its shadow room, and is never inverted.
        if (!talk.active) return
        val a = windowOn?.overlays()?.area()
        val top = placedY + room()
        val bottom = placedY + (window?.height ?: 0) - room()
        MikaTheme(reduceMotion = animationsOff(context)) {
            CapsuleVoicePanel(talk, top, bottom.coerceAtLeast(top), a?.insetTop ?: 0, a?.insetBottom ?: 0)
        }
    }

    @Composable
    private fun CapsuleOverlay() {
        // While the card is fully out the capsule draws nothing.
        val v = view ?: return
        if (card != null && cardOut && !closing) return
        val n = note
        // A note temporarily replaces the capsule's content as a pill, except on a bar.
        val shown = if (n != null && v.kind != CapsuleKind.HandedOver) {
            v.copy(n.kind, n.text, null, 0, 0, pill = true, id = -n.id)
        } else {
            v
        }
        val talking = talk.active && !talk.released
        MikaTheme(reduceMotion = animationsOff(context)) {
            OverlayMotion(true, { TransformOrigin(if (dock.side == DockSide.Right) 1f else 0f, 0.5f) }, {}) {
                CapsuleOverlayContent(this@CapsuleController, n, shown, talking)
            }
        }
    }

    @Composable
    internal fun elapsed(since: Long?): String? {
        if (since == null) return null
        val now by produceState(System.currentTimeMillis(), since) {
            while (true) {
                delay(1000L)
                value = System.currentTimeMillis()
            }
        }
        return ChatCopy.clock(now - since)
    }

    internal fun open(conversationId: String?) {
        // A failure to start the activity is only logged.
        runCatching {
            context.startActivity(TaskService.openAppIntent(context, conversationId))
        }.onFailure { Log.w(TAG, "could not open Mika from capsule", it) }
    }

    internal fun appLabel(pkg: String): String =
        appLabels.getOrPut(pkg) { ConfirmationNotifier.appLabel(context, pkg) }

    internal fun reasonLabel(reason: String): String? {
        // Unknown reasons give no label.
        val res = when (reason) {
            "payment" -> R.string.takeover_reason_payment
            "login" -> R.string.takeover_reason_login
            "captcha" -> R.string.takeover_reason_captcha
            "access_blocked" -> R.string.takeover_reason_access_blocked
            else -> null
        }
        return res?.let { context.getString(it) }
    }

    /**
     * Converts dp to px, truncating the fraction.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics).toInt()

    private companion object {
        const val BAR_DP = 64
        const val EDGE_MARGIN_DP = 12
        const val IME_GONE_MS = 700L
        const val IME_POLL_MS = 30L
        const val NOTE_LONG_MS = 3500L
        const val NOTE_SENT_MS = 1500L
        const val NOTE_SHORT_MS = 2000L
        const val PILL_DP = 56
        const val ROTATE_SETTLE_MS = 300L
        const val SNAP_MS = 220L
        const val TAG = "MikaCapsule"
        const val TARGET_SLOP_DP = 14
        const val TOP_GAP_DP = 8
    }

    internal data class Snapshot(
        val runs: List<CapsuleRun>,
        val mode: CapsuleMode,
        val mikaInForeground: Boolean,
        val locked: Boolean,
        val service: ScreenAccessibility?,
        val kept: KeptPage? = null,
    )

    /**
     * at is the event's uptime time, compared against SystemClock.uptimeMillis in tapCapsule.
     */
    private data class Touch(
        val at: Long,
        val x: Float,
        val y: Float,
        val source: Int,
    )
}
