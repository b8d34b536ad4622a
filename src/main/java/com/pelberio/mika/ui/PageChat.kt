package com.pelberio.mika.ui

import android.content.Context
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.pelberio.mika.MikaApp
import com.pelberio.mika.browser.PageAskMode
import com.pelberio.mika.browser.PageAskModel
import com.pelberio.mika.browser.PageConversations
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.capsule.CapsuleCards
import com.pelberio.mika.capsule.CapsuleModel
import com.pelberio.mika.capsule.CapsuleRun
import com.pelberio.mika.capsule.CapsuleThreads
import com.pelberio.mika.capsule.CardActions
import com.pelberio.mika.capsule.CardContent
import com.pelberio.mika.capsule.CardRun
import com.pelberio.mika.capsule.ChatThread
import com.pelberio.mika.capsule.PastTurn
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.PACKAGE_NAME_RE
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.task.TaskService.Companion.isActive

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Chat state for the page-ask capsule: follows the conversation tied to the page in view
 * and renders its run as a card beside the past turns.
 */
class PageChat(
    private val context: Context,
    private val browser: UserBrowser,
    private val scope: CoroutineScope,
) {
    /**
     * The application context must be a MikaApp; any other application class fails this cast at
     * construction.
     */
    private val app = context.applicationContext as MikaApp
    private val store = ConversationStore.shared(context)
    private val model = CapsuleModel()
    private val toolLabels by lazy { ToolLabels(knownTools()) }
    private val appLabels = HashMap<String, String>()

    /** The chat this page is for; null until one is showing. */
    var conversationId: String? by mutableStateOf(null)
        private set

    /** The conversation's title; null until known. */
    var title: String? by mutableStateOf(null)
        private set

    /** A chat was started from this page; page changes no longer switch the conversation. */
    var started by mutableStateOf(false)
        private set

    /** Open a fresh chat instead of continuing the page's own. */
    var fresh by mutableStateOf(false)

    /** Whether the capsule is expanded. Closing it does not stop a card's run. */
    var open by mutableStateOf(false)

    /** What is typed but not yet sent. */
    var draft by mutableStateOf("")

    /** Page text handed over by the chip, composed with [draft] only on send. */
    var selection by mutableStateOf<String?>(null)

    /** Bumped to ask the input box for focus. */
    var focusAsk by mutableIntStateOf(0)
        private set

    /** The run in view. */
    var card by mutableStateOf<CardRun?>(null)
        private set

    /** The past turns plus the live card. */
    var thread by mutableStateOf<ChatThread?>(null)
        private set

    /** Each Working step's target-kind, index by step — see [tagsOf]. */
    var stepTags by mutableStateOf<List<String?>>(emptyList())
        private set

    /** Where a question sent now would go; null for a fresh chat. */
    val target: String?
        get() = if (fresh) null else conversationId

    /** State of the run in view, if any. */
    val state: TaskState? get() = card?.run?.state
    /**
     * Only an active run state reaches the mode; a finished or missing run counts the same as no
     * run.
     */
    val mode: PageAskMode get() = PageAskModel.mode(state?.takeIf { it.isActive() }, open)

    private var past: List<PastTurn>? = null
    private var loading: Job? = null
    private var lookup: Job? = null

    /**
     * After two "load earlier" calls this is 30.
     */
    private var shown = 10 // the turns rendered; ten more per "load earlier"

    private var watching: Job? = null
    private var run: TaskRun? = null

    /** The exchange built for the followed run, reduced from its state and activities. */
    private var exchange: Exchange? = null

    // Last run state seen, so the dock can react to a run starting or ending.
    private var lastState: TaskState? = null

    /** Follow whichever page this surface holds; [url] is null off the web. */
    fun onPage(url: String?) {
        // A newer page, or leaving the web, supersedes a lookup still running.
        lookup?.cancel()
        // Leaving the web clears everything, including a started chat, so the next page is
        // followed afresh.
        if (url == null) return reset()
        // Once a chat was started here, it stays whatever page follows.
        if (started) return
        lookup = scope.launch {
            val hit = withContext(Dispatchers.IO) {
                // A failed store read counts as no match, so the page ends up following no chat.
                runCatching { PageConversations.pick(store.list(), url, System.currentTimeMillis()) }.getOrNull()
            }
            // Checked again after the IO read, since a send may have started a chat while the
            // lookup was running.
            if (started) return@launch
            follow(hit?.id, hit?.title)
        }
    }

    private fun reset() {
        started = false
        fresh = false
        open = false
        selection = null
        follow(id = null, title = null)
    }

    /** Hands page text to the input as a selection and asks for focus. */
    fun askAbout(text: String) {
        selection = AttachedPage.clip(text)
        focusAsk++
    }

    /** Sends to the live run of the target chat if there is one, else starts a run about the page in view. */
    fun send() {
        val text = draft.trim()
        val quote = selection
        // Only an active run of the target chat takes the message; with fresh set the target is
        // null.
        val chat = run?.takeIf { it.state.value.isActive() && it.conversationId == target }
        if (chat != null) {
            if (text.isEmpty() && quote == null) return
            // A waiting question takes the text (or the selection) as its answer.
            if (chat.state.value is TaskState.WaitingInput) TaskService.answer(context, text.ifEmpty { quote ?: "" }, chat.key)
            else {
                // Quote the selection together with the page it came from.
                var message = text
                // Without page info the selection is dropped and only the typed text is sent.
                if (quote != null) browser.pageInfo()?.let { message = AttachedPage.compose(it.copy(selection = quote), message) }
                TaskService.start(context, message, chat.conversationId, UUID.randomUUID().toString())
            }
            draft = ""
            selection = null
            return
        }
        if (text.isEmpty() && quote == null) return
        // Without page info nothing is sent and the draft and selection are kept.
        val page = browser.pageInfo() ?: return
        // A fresh chat, or a page with no chat yet, gets a new conversation.
        val id = target ?: store.newConversation()
        // The page the chat was started on, recorded once.
        val origin = PageConversations.origin(page.url, page.title)
        browser.lend(id)
        TaskService.start(context, AttachedPage.compose(page.copy(selection = quote), text), id)
        // The origin is written off the main thread and a failed write is ignored.
        if (origin != null) scope.launch(Dispatchers.IO) { runCatching { store.setPageOrigin(id, origin) } }
        draft = ""
        selection = null
        fresh = false
        started = true
        // Expanded at once, since a run is in hand.
        open = true
        // The current title carries over only when continuing the same chat; a new chat gets its
        // title from loadPast.
        follow(id, title.takeIf { id == conversationId })
    }

    private fun follow(id: String?, title: String?) {
        this.title = title
        // Already following this chat.
        if (id == conversationId && watching != null) return
        conversationId = id
        past = null
        shown = 10
        card = null
        thread = null
        run = null
        exchange = null
        lastState = null
        // The old watch ends before the new one starts, so two chats never write to the same
        // state.
        watching?.cancel()
        if (id == null) { watching = null; return }
        loadPast(id)
        watching = scope.launch {
            // A child of the watch, so both end when the chat changes.
            launch { store.changes.collect { if (it == id) loadPast(id) } }
            // flatMapLatest drops the previous run's flows whenever the first matching run changes
            // or disappears.
            app.taskState.runs.map { runs -> runs.firstOrNull { it.conversationId == id } }
                .flatMapLatest { r ->
                    if (r == null) flowOf(null)
                    else combine(r.state, r.takeoverStage, r.activities, r.steers) { s, t, a, steers ->
                        r to CapsuleRun(
                            key = r.key, conversationId = r.conversationId, state = s, takeoverStage = t,
                            goal = r.goal, exchange = exchangeOf(r, s, a),
                            runId = r.runId.value, active = true, steers = steers,
                        )
                    }
                }
                .collect { pair ->
                    pair?.first?.let { run = it }
                    // The live run comes first, then a finished card, then a card rebuilt from the
                    // last run seen.
                    val live = pair?.second
                        // A finished card stays; otherwise one is rebuilt from the last known run.
                        ?: card?.run?.takeIf { !it.state.isActive() }
                        ?: run?.let { run ->
                            CapsuleRun(
                                key = run.key, conversationId = run.conversationId, state = run.state.value,
                                takeoverStage = Takeover.Stage.None, goal = run.goal, exchange = exchange,
                                runId = run.runId.value,
                            )
                        }
                    val c = live?.let(model::cardRunOf)
                    val before = lastState
                    lastState = c?.run?.state
                    card = c
                    stepTags = tagsOf(c)
                    // A null from follow leaves the capsule as it was.
                    open = PageAskModel.follow(before, lastState) ?: open
                    // A run that just ended has written its turn: reload the past.
                    if (before?.isActive() == true && lastState?.isActive() != true) loadPast(id)
                    rebuild()
                }
        }
    }

    private fun rebuild() {
        val id = conversationId ?: return
        // Nothing renders until the past has loaded at least once.
        val turns = past ?: return
        // Leave out runs the past already shows as turns, so none renders twice.
        val shownRuns = HashSet<String>()
        for (t in turns) t.turn.runId?.let { shownRuns.add(it) }
        val tail = CapsuleThreads.liveTail(
            listOfNotNull(card), id, shownRuns,
        )
        thread = CapsuleThreads.build(turns, shown, tail, app.taskState.summarizing.value) { r ->
            CapsuleThreads.places(r.run.exchange?.activities ?: emptyList()) { appLabel(it) }
        }
    }

    private fun exchangeOf(r: TaskRun, s: TaskState, acts: List<RunEvent.Activity>): Exchange {
        // An exchange is reused only for the same goal; a new goal starts a fresh Working one. The
        // activities are replaced on every update, not appended.
        exchange = ChatViewModel.reduce((exchange?.takeIf { it.goal == r.goal } ?: Exchange(r.goal, emptyList(), ExchangeStatus.Working, true)).copy(activities = acts), s, ::appLabel, toolLabels::label)
        // Assigned just above, so it is non-null here.
        return exchange!!
    }

    /**
     * Which kind of target each Working step names — a web page, an app, or neither —
     * aligned to the steps by index and taken from the step's latest activity.
     */
    private fun tagsOf(c: CardRun?): List<String?> {
        val r = c?.run ?: return emptyList()
        val exchange = r.exchange ?: return emptyList()
        val steps = (CapsuleCards.content(c) as? CardContent.Working)?.steps ?: return emptyList()
        val rows = exchange.rows
        // The result has one entry per step; steps beyond the exchange's rows get null.
        return steps.indices.map { i ->
            val step = rows.getOrNull(i)?.step ?: return@map null
            val t = exchange.activities.lastOrNull { it.step == step }?.target?.trim().orEmpty()
            when {
                t.startsWith(SITE_PREFIX) -> PageAskCopy.WEB
                PACKAGE_NAME_RE.matches(t) -> PageAskCopy.APP
                else -> null
            }
        }
    }

    /** An app's label by package name, cached. */
    private fun appLabel(pkg: String): String = appLabels.getOrPut(pkg) { ConfirmationNotifier.appLabel(context, pkg) }

    private fun loadPast(id: String) {
        // Only one may be in flight, or earlier changes can land after later ones.
        loading?.cancel()
        // Captured now, so a later change of shown does not affect this load.
        val cap = shown
        loading = scope.launch {
            // The store reads block; they run on IO.
            val (turns, t) = withContext(Dispatchers.IO) {
                // A failed read shows an empty past and no title instead of failing the load.
                runCatching { store.turns(id) to store.title(id) }.getOrElse { emptyList<Turn>() to null }
            }
            // The chat may have changed while the read was in flight.
            if (conversationId != id) return@launch
            // A stored title only fills a missing one; a title already set is kept.
            if (t != null && title == null) title = t
            past = turns.takeLast(cap).map(::PastTurn)
            rebuild()
        }
    }

    /**
     * This surface has no input, zoom or screen capture, so those actions do nothing.
     */
    val actions: CardActions = object : CardActions {
        override fun openInput() {}
        override fun zoom(on: Boolean) {}
        override fun captureScreen() {}
        override fun dropScreen() {}

        override fun collapse() { open = false }

        override fun stop(runKey: String) = TaskService.cancel(context, runKey)

        // The wait key is null when no run is being followed.
        override fun takeOver(runKey: String) = TaskService.takeOver(context, run?.takeover?.waitKey, runKey)

        override fun resume(runKey: String) = TaskService.resume(context, runKey)

        override fun answer(runKey: String, text: String) = TaskService.answer(context, text, runKey)

        override fun approve(runKey: String, requestKey: Int) = TaskService.approve(context, requestKey, runKey)

        override fun decline(runKey: String, requestKey: Int) = TaskService.decline(context, requestKey, runKey)

        override fun openMika(conversationId: String) {
            // A failed start is logged rather than thrown.
            runCatching { context.startActivity(TaskService.openAppIntent(context, conversationId)) }
                .onFailure { Log.w(TAG, "could not open the conversation", it) }
        }

        override fun draft(text: String) { draft = text }
        override fun send() = this@PageChat.send()

        override fun freshChat(fresh: Boolean) { this@PageChat.fresh = fresh }

        // Pages further back in the chat this page follows, ten turns at a time.
        override fun loadEarlier() {
            val id = conversationId ?: return
            val older = past?.size ?: 0
            // Holding fewer turns than are shown means everything is already in view.
            if (older < shown) return
            shown += 10
            loadPast(id)
        }
    }

    /** Shows a given chat, card and thread, dropping the current watch. */
    internal fun show(id: String?, c: CardRun?, t: ChatThread?) {
        // The watch is dropped so its flows cannot overwrite the card and thread given here. The
        // run, past and exchange are left as they were.
        watching?.cancel()
        watching = null
        conversationId = id
        card = c
        thread = t
        // open is decided from the previous state before lastState is replaced.
        open = PageAskModel.follow(lastState, c?.run?.state) ?: open
        lastState = c?.run?.state
    }

    /** Hands control back to the followed run. */
    fun handBack() {
        // Nothing happens when no run is being followed.
        val r = run ?: return
        TaskService.handBack(context, r.takeover?.waitKey, r.key)
    }

    /** Tells the browser the user touched the page. */
    fun touched() = browser.userTouched()

    private companion object {
        const val TAG = "MikaPageChat"

        // Prefix of a step target that names a web page.
        const val SITE_PREFIX = "网站 "
    }
}
