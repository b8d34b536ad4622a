package com.pelberio.mika.task

import android.graphics.Bitmap
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.cap.phone.shell.ShellBinding
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.resource.ResourceScope
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.cap.web.WebHandover
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.JudgedOutcome
import com.pelberio.mika.core.agent.ModelRouter
import com.pelberio.mika.core.agent.UserScreenTurns
import com.pelberio.mika.core.cap.web.WEB
import com.pelberio.mika.core.capability.PromptEnv
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.replay.RouteMatcher
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.verify.Verifier
import com.pelberio.mika.core.vision.ModelVision
import com.pelberio.mika.settings.ProviderStore
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import com.pelberio.mika.replay.FileRouteStore
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.shell.IMikaShell
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.sandbox.AndroidSandbox
import com.pelberio.mika.R
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.action.ConfirmChoice
import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.GateReason
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.gate.ConfirmationGate
import com.pelberio.mika.core.general.GeneralGroup
import com.pelberio.mika.core.memory.Utterances
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelSession
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.HandBack
import com.pelberio.mika.core.tool.HandBackOutcome
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.takeover.HandoverActivity
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.takeover.TakeoverPort
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One task of [TaskService]: the goal of one conversation turn, run by the agent loop until it
 * ends. Between the loop's stretches it waits on the user: an answer, a confirmation, or a
 * takeover handed back. The user's messages reach the loop through [inbox] as steers.
 */
class TaskRun(
    val conversationId: String,
    val goal: String,
    internal val service: TaskService,
    private val scope: CoroutineScope,
    val slot: Int,
    private val parallel: Boolean,
) {
    /** Names this run to the service, its controls and the run store. */
    val key: String = UUID.randomUUID().toString()

    internal val _state = MutableStateFlow<TaskState>(TaskState.Idle)
    val state: StateFlow<TaskState> = _state.asStateFlow()

    private val _runId = MutableStateFlow<String?>(null)
    /** The id of the run's record in the run store, once it has one. */
    val runId: StateFlow<String?> = _runId.asStateFlow()

    /** The agent display the run drives; -1 while it has none. */
    internal val _displayId = MutableStateFlow(-1)
    val displayId: StateFlow<Int> = _displayId.asStateFlow()

    /** The latest frame of the run's agent screen or web tab, for the picture-in-picture window. */
    internal val _frames = MutableStateFlow<Bitmap?>(null)
    val frames: StateFlow<Bitmap?> = _frames.asStateFlow()
    internal val _webOpen = MutableStateFlow(false)
    /** Whether the run works on a web tab, which its picture-in-picture window then shows. */
    val webOpen: StateFlow<Boolean> = _webOpen.asStateFlow()

    private val _activities = MutableStateFlow<List<RunEvent.Activity>>(emptyList())
    /** What the run did so far, as it happens. */
    val activities: StateFlow<List<RunEvent.Activity>> = _activities.asStateFlow()

    var provenance = RunProvenance()
    var triggerWindowKey: String? = null
    var triggerActionGoal: String? = null
    var triggerThreadId: String? = null
    /** A trigger's read-only condition check carries the action goal to run once it holds. */
    val conditionCheck: Boolean get() = triggerActionGoal != null
    var mcpExternalId: String? = null

    private val _steers = MutableStateFlow<List<SteerNote>>(emptyList())
    val steers: StateFlow<List<SteerNote>> = _steers.asStateFlow()
    private val _sharedFiles = MutableStateFlow<List<SharedFile>>(emptyList())
    val sharedFiles: StateFlow<List<SharedFile>> = _sharedFiles.asStateFlow()

    private val groups = LinkedHashSet<String>()
    /** The tool groups the run's steps used, in the order first used. */
    val usedGroups: List<String> get() = synchronized(groups) { groups.toList() }

    /** The app whose sound could not be turned off, named on the progress notice. */
    @Volatile var muteFailedFor: String? = null
    /** The shell stopped answering during the run. */
    @Volatile var shellDied = false
    var job: Job? = null
    /** A wake lease handed on from the run this one follows. */
    @Volatile var wakeHandoff: WakeLockPort? = null

    internal val inbox = RunInbox()
    internal var gate: TaskGate? = null
    /** The run's tools, once it has them; learning after the run reads their names. */
    @Volatile internal var dispatcher: ToolDispatcher? = null
    private val learnKit = LearnKit(RunStore(service))

    /** The run's takeover: asks the user to act, and resumes the run when handed back. */
    var takeover: Takeover? = null
        private set
    /** The takeover as the phone-side watchers read it. */
    internal val handoverRef: Takeover? get() = takeover
    internal val _takeoverStage = MutableStateFlow(Takeover.Stage.None)
    val takeoverStage: StateFlow<Takeover.Stage> = _takeoverStage.asStateFlow()

    @Volatile private var loop: AgentLoop? = null
    private val confirmations = ConfirmationGate()
    @Volatile private var cancelled = false
    @Volatile private var draft: String? = null
    /** The reply as it stood when the current step began. */
    @Volatile private var stepDraft: String? = null
    @Volatile private var reply: CompletableDeferred<String?>? = null

    /** What learning after the run reads: the run records. */
    class LearnKit(val runStore: RunStore?)

    /** The run's side of the phone: the helper shell, the agent display, the screen on it and its apps' sound. */
    class PhoneSide(
        val shell: IMikaShell,
        val display: LazyDisplay<AgentDisplay>,
        val screen: AndroidScreen,
        val audio: AppMuter,
    )

    /** Where a run is kept as a route to replay. */
    internal val routeStore: FileRouteStore get() = FileRouteStore.shared(service)

    /** The apps' sound modes the run saved before muting them, on disk until given back. */
    internal val recovery: PhoneRecovery get() = PhoneRecovery.of(service)

    /**
     * Runs the goal to its end: the loop's stretches, with the user's answers, confirmations and
     * hand-backs in between.
     */
    suspend fun execute(priorTurns: List<Turn>): TaskState {
        val env = TaskEnvironment.of(service)
        val session = ModelSession.of(conversationId)
        val model = env.modelFactory(service, session)
            ?: return TaskState.Failed(tr(R.string.task_no_model), FailKind.Model)
        val record = learnKit.runStore?.open(goal)
        _runId.value = record?.runId
        val base = RunSpec(RunId(key), goal, conversationId, provenance, priorTurns = priorTurns)
        val spec = FeatureFlags.get(service).taskStepLimit()?.let { base.copy(maxSteps = it) } ?: base
        val memory = MemoryRuntime.of(service)
        // The tools of the MCP servers the user turned on come with the run's own.
        val sandbox = AndroidSandbox.capability(service) { file -> _sharedFiles.update { it + file } }
        val phone = PhoneCapability(this, scope, service.resources.displayMetrics)
        val web = WebCapability(this, service.resources.displayMetrics)
        val app = service.application as MikaApp
        val capabilities = app.mcpServers.capabilities() + sandbox + phone + web
        val vision = env.visionModelFactory(service, session)?.let(::ModelVision)
        val userScreens = app.userScreens.source(conversationId)
        val tools = ToolDispatcher(
            GeneralGroup.tools + capabilities.flatMap { it.tools() },
            ToolConfig(
                runSpec = spec, runRecords = learnKit.runStore?.reader(), conversationId = conversationId,
                utterances = Utterances(listOf(goal)), memory = memory.store.takeIf { memory.switches.value.useMemory },
                skills = GuideCatalog(null, memory.skills), personalSkills = memory.skills, capabilities = capabilities,
                sandboxRunner = sandbox.port, childHost = childRunner(model, capabilities, sandbox.port, record),
                selfConfig = FeatureFlags.get(service).takeIf { it.selfConfig() }, plans = { TriggerRuntime.add(service, it) },
                visionEnabled = model.capabilities.vision, vision = vision, captureTargets = true, userScreens = userScreens,
            ),
        )
        dispatcher = tools
        phone.attach(tools)
        gate = phone.gate
        // The Light role's own model takes the steps the router sends it; one that is the main model's needs no router.
        val providers = ProviderStore.get(service)
        val light = env.lightModelFactory(service, session)
            ?.takeIf { providers.configFor(ModelRole.Light)?.id != providers.configFor(ModelRole.Main)?.id }
        val approval = app.approvalControl.start(remote = provenance.origin == RunOrigin.Mcp)
        // What the run's capabilities tell the model of their tools goes into its system prompt.
        val promptEnv = PromptEnv(tools.specs().map { it.name }.toSet(), tools.inlineScreen)
        val system = (listOf(Prompts.system()) + capabilities.flatMap { it.sections(promptEnv) }).joinToString("\n\n")
        val screens = UserScreenTurns(userScreens, ZoneId.systemDefault(), model.capabilities.vision,
            vision != null, { Part.Image(Base64.getEncoder().encodeToString(it), "image/jpeg", 0, 0) })
        val routes = RouteMatcher(routeStore) { pkg -> runCatching { service.packageManager.getPackageInfo(pkg, 0).versionName }.getOrNull() }
        val agent = AgentLoop(model, tools, system, light?.let { ModelRouter(model, it) }, FeatureFlags.get(service).speedFlags(), emit = { e ->
            record?.event(e)
            if (e is RunEvent.Activity) _activities.update { it + e.copy(conversationId = conversationId) }
            if (e is RunEvent.ModelReply) {
                e.tool?.let { tools.index[it]?.capability }?.let { synchronized(groups) { groups += it } }
                // The step began by taking every steer in the inbox, after the reply of the step before.
                if (inbox.waiting.value == 0) markJoined(stepDraft)
                stepDraft = draft
                publish(TaskState.Running(e.step, e.text))
            }
        }, onText = { draft = it }, verifier = Verifier(model), confirmations = confirmations, gate = phone::pass,
            approvals = approval, routes = routes, show = { publish(it) }, screens = screens)
        loop = agent
        web.start(tools, scope)
        val handover = Takeover(HandBackPort(phone, web, tools), scope, service.takeoverQueue)
        takeover = handover
        val stages = scope.launch { collectStages(handover) }
        publish(TaskState.Running(0, TaskService.PREPARING))
        try {
            while (true) {
                if (cancelled) return TaskState.Cancelled
                val end = runAgent(agent, spec)
                if (cancelled) return TaskState.Cancelled
                publish(end)
                val answer = when (end) {
                    is TaskState.WaitingInput -> awaitReply(TaskService.INPUT_TIMEOUT_MS)
                        ?: return if (cancelled) TaskState.Cancelled else TaskState.Failed(tr(R.string.task_interrupted), FailKind.Interrupted)
                    is TaskState.WaitingConfirmation -> awaitReply(TaskService.CONFIRM_TIMEOUT_MS) ?: DENIED
                    is TaskState.WaitingTakeover -> awaitReply(null) ?: return TaskState.Cancelled
                    else -> {
                        // A run that did its task is kept as a route to replay.
                        if (end is TaskState.Succeeded) record?.runId?.let { saveRoute(goal, recordedEvents(it, learnKit).orEmpty(), tools.index) }
                        return end
                    }
                }
                inbox.steer(answer)
                publish(TaskState.Running(0))
            }
        } finally {
            stages.cancel()
            app.approvalControl.end(approval)
            record?.close()
            web.end()
            phone.close()
        }
    }

    /** The run ended as [end]: it is judged on its record and its turn, and a route it replayed is credited. */
    internal suspend fun settle(end: TaskState, conversations: ConversationStore) {
        val judged = JudgedOutcome.of(end) ?: return
        settleOutcome(learnKit, runId.value ?: return, judged, conversations)
        loop?.noteResult(end, judged.outcome)
    }

    /** Waits for what the user says next, up to [timeoutMs]; null when none came. */
    private suspend fun awaitReply(timeoutMs: Long?): String? {
        val next = CompletableDeferred<String?>()
        reply = next
        // A stop that came while the run began to wait ends the wait at once.
        if (cancelled) next.complete(null)
        return try {
            if (timeoutMs == null) next.await() else withTimeoutOrNull(timeoutMs) { next.await() }
        } finally {
            reply = null
        }
    }

    /** Hands [text] to a wait for the user; false when nothing waits. */
    private fun give(text: String?): Boolean = reply?.complete(text) ?: false

    /** Sets the run's state and shows it wherever the run is on show. */
    internal fun publish(s: TaskState) {
        _state.value = s
        takeover?.onState(s)
        if (service.taskState.shownRun === this) service.taskState._state.value = s
        service.refreshNotifications(this)
    }

    /** Makes this the run the app shows. */
    fun show() {
        service.taskState.shownRun = this
        service.taskState._state.value = _state.value
    }

    /** Waits in the queue; [position] counts from 1. */
    fun queue(position: Int) {
        publish(TaskState.Held(GateReason("queued", tr(R.string.card_queued_ahead))))
    }

    /** Has a slot now and is about to start. */
    fun dequeue() = publish(TaskState.Running(0, TaskService.PREPARING))

    /** A message sent into the running task; [messageId] is the id the user's line was saved under. */
    fun steer(text: String, messageId: String = UUID.randomUUID().toString()) =
        steer(SteerNote(messageId, text, SteerState.Pending, interrupted = draft))

    /** A steer from a remote client; its id, or null once the run has ended. */
    fun steerRemote(text: String): String? {
        if (_state.value is TaskState.Terminal) return null
        return UUID.randomUUID().toString().also {
            steer(SteerNote(it, text, SteerState.Pending, interrupted = draft, origin = SteerNote.Origin.Remote))
        }
    }

    private fun steer(note: SteerNote) {
        // A run waiting on the user takes the message as its answer at once.
        if (give(note.text)) {
            _steers.update { it + note.copy(state = SteerState.Joined, finished = draft) }
        } else {
            _steers.update { it + note }
            inbox.steer(note.text)
        }
    }

    private fun markJoined(finished: String?) {
        _steers.update { notes ->
            notes.map { if (it.state.unconsumed) it.copy(state = SteerState.Joined, finished = finished) else it }
        }
    }

    /** The user's answer to the run's question; [tooLate] tells the user when nothing asks any more. */
    fun answer(text: String, tooLate: () -> Unit) {
        if (_state.value !is TaskState.WaitingInput || !give(text)) tooLate()
    }

    /** The user's decision on the confirmation with [requestKey]; a decision for another request is dropped. */
    fun confirm(choice: ConfirmChoice, requestKey: Int?) {
        val waiting = _state.value as? TaskState.WaitingConfirmation ?: return
        if (requestKey != null && requestKey != ConfirmationNotifier.requestKey(waiting)) return
        // The approval lets the loop take the action once when it asks again.
        if (choice == ConfirmChoice.Once) confirmations.approve(waiting.request)
        give(if (choice == ConfirmChoice.Once) APPROVED else DENIED)
    }

    fun resume() {
        gate?.resume()
    }

    fun takeOver(waitKey: Int?) { takeover?.let { scope.launch { takeOver(it, waitKey) } } }

    fun handBack(waitKey: Int?) { takeover?.let { scope.launch { it.handBack(waitKey) } } }

    fun finishedMyself(waitKey: Int?) { takeover?.let { scope.launch { it.finishedMyself(waitKey) } } }

    fun skip(waitKey: Int?) { takeover?.let { scope.launch { skipTakeover(it, waitKey) } } }

    fun putAside(waitKey: Int?) { takeover?.let { scope.launch { it.putAside(waitKey) } } }

    /** Stops the run; [execute] then ends as cancelled. */
    fun cancel() {
        cancelled = true
        loop?.cancel()
        give(null)
        takeover?.let { scope.launch { cancelTakeover(it) } }
    }

    /** The run is over: its end state is shown, and steers it never took wait for the next turn. */
    fun end(state: TaskState) {
        _steers.update { notes -> notes.map { if (it.state.unconsumed) it.copy(state = SteerState.Next) else it } }
        publish(state)
        _frames.value = null
    }

    /** The reply text the run had streamed when it stopped. */
    fun draftText(): String? = draft

    /** Whether a stopped run did enough to summarize: a draft, or steps on record. */
    fun hasStopMaterial(draft: String?): Boolean =
        !draft.isNullOrBlank() || (state.value as? TaskState.Running)?.step?.let { it > 0 } == true ||
            runId.value?.let { learnKit.runStore?.events(it)?.isNotEmpty() } == true

    /** A short account, from the model, of where the cancelled run stopped. */
    suspend fun stopSummary(draft: String?): String? {
        val steps = recordedEvents(runId.value, learnKit).orEmpty()
            .filterIsInstance<RunEvent.ModelReply>().mapNotNull { e -> e.text.takeIf { it.isNotBlank() } }
        if (steps.isEmpty() && draft.isNullOrBlank()) return null
        val env = TaskEnvironment.of(service)
        val session = ModelSession.of(conversationId)
        val model = env.lightModelFactory(service, session) ?: env.modelFactory(service, session) ?: return null
        val facts = buildString {
            appendLine("Task: $goal")
            steps.forEach { appendLine("- $it") }
            if (!draft.isNullOrBlank()) appendLine("Last reply: $draft")
        }
        val said = model.complete(Prompts.role("stop_summary"), listOf(Message(Role.User, listOf(Part.Text(facts)), Author.User)), emptyList())
        return said.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }.trim().takeIf { it.isNotEmpty() }
    }

    fun joinedSteers(): List<String> = steers.value.filter { it.state == SteerState.Joined }.map { it.text }

    fun joinedInterrupted(): List<String> = steers.value.filter { it.state == SteerState.Joined }.map { it.interrupted.orEmpty() }

    fun joinedFinished(): List<String> = steers.value.filter { it.state == SteerState.Joined }.map { it.finished.orEmpty() }

    fun clearTakeoverStage() {
        _takeoverStage.value = Takeover.Stage.None
    }

    /** A run that ends before taking up the wake lease handed to it gives it back. */
    fun handoffUnconsumed(unconsumed: Boolean) {
        if (!unconsumed) return
        wakeHandoff?.release()
        wakeHandoff = null
    }

    /** The state to publish on the notices; null before the run has one. */
    fun shownState(): TaskState? = _state.value.takeIf { it != TaskState.Idle }

    /** The user touched the page the run works on: the run waits until they are done. */
    internal fun userOnPage() {
        gate?.onUserOnPage()
    }

    /**
     * The takeover's side of the screens: a run on the web hands its page to the user on the
     * handover screen; on the phone the agent's app moves from its display to the main one, with
     * its sound on and the user's input counted, and back. With no helper the user acts on their
     * own screen. A hand-back resumes the run with what they did.
     */
    private inner class HandBackPort(
        private val phone: PhoneCapability,
        private val web: WebCapability,
        private val tools: ToolDispatcher,
    ) : TakeoverPort {
        private val side get() = phone.side
        private val agentDisplay get() = side?.display?.current?.displayId
        private val inputs = AtomicInteger()
        @Volatile private var watch: Job? = null

        override suspend fun showWeb(reason: String, waitKey: Int): Boolean? {
            val stack = web.stack?.takeIf { tools.surface == WEB } ?: return null
            val message = (_state.value as? TaskState.WaitingTakeover)?.message
            return withContext(Dispatchers.Main) {
                stack.showForTakeover(reason, message, waitKey, { action ->
                    when (action) {
                        WebHandover.Action.HandBack -> handBack(waitKey)
                        WebHandover.Action.FinishedMyself -> finishedMyself(waitKey)
                        WebHandover.Action.Skip -> skip(waitKey)
                    }
                }) { takeover?.waitKey ?: -1 }
            }
        }
        override fun webBusy() = WebHandover.busy
        override fun agentTopTask(): Int? = agentDisplay?.let { side?.shell?.topTaskId(it) }
        override fun targetTask() = side?.screen?.target?.value?.taskId ?: -1
        override fun moveToMain(taskId: Int) = move(taskId, Display.DEFAULT_DISPLAY)
        override fun packageOf(taskId: Int): String? = side?.shell?.packageOfTask(taskId)
        override fun targetPackage(): String? = side?.screen?.target?.value?.packageName
        override fun setSound(pkg: String, on: Boolean) {
            side?.audio?.let { if (on) it.release(pkg, null) else it.opened(pkg, null) }
        }
        override fun watchInput(pkg: String) {
            inputs.set(0)
            watch = ScreenAccessibility.instance.value?.let { a11y ->
                scope.launch {
                    a11y.eventsFor(Display.DEFAULT_DISPLAY).collect { e ->
                        if (e.packageName?.toString() == pkg && e.eventType in USER_INPUT) inputs.incrementAndGet()
                    }
                }
            }
        }
        override fun stopWatching() {
            watch?.cancel()
            watch = null
        }
        override fun returnWeb(clean: Boolean): HandoverActivity? = web.stack?.let { s -> onMain { s.returnFromTakeover(clean) } }
        override fun handoverActivity(): HandoverActivity? =
            side?.let { HandoverActivity(inputs.get(), it.shell.topActivity(Display.DEFAULT_DISPLAY)) }
        override fun displayOf(taskId: Int) = agentDisplay?.takeIf { side?.shell?.topTaskId(it) == taskId } ?: Display.DEFAULT_DISPLAY
        override fun moveBack(taskId: Int) = agentDisplay?.let { move(taskId, it) } ?: false
        override fun cancel() = stopWatching()
        override suspend fun resume(back: HandBack) {
            give(
                when {
                    back.outcome == HandBackOutcome.skipped -> HANDED_BACK_SKIPPED
                    back.outcome == HandBackOutcome.timeout -> HANDED_BACK_TIMEOUT
                    back.finishedByUser -> HANDED_BACK_FINISHED
                    else -> HANDED_BACK
                },
            )
        }

        /** Moves task [taskId] onto display [to]; false without a helper or when it did not move. */
        private fun move(taskId: Int, to: Int): Boolean = side?.shell?.let { shell ->
            runCatching {
                shell.exec("am display move-stack $taskId $to", 0)
                shell.topTaskId(to) == taskId
            }.getOrDefault(false)
        } ?: false

        /** WebViews are worked on the main thread. */
        private fun <T> onMain(block: () -> T): T =
            if (Looper.myLooper() == Looper.getMainLooper()) block() else runBlocking(Dispatchers.Main) { block() }
    }

    companion object {
        /**
         * Connects [taskRun] to the phone: waits for the helper shell and watches it die, builds
         * the agent display (its frames go to the picture-in-picture window) and the screen on it
         * behind the app-access guard, and the sound control of the apps it opens; without a paired
         * helper, the screen is the main one as the accessibility service alone reads and acts on it.
         * The cells are filled for whoever holds them.
         */
        internal suspend fun connectPhone(
            connection: Ref.ObjectRef<ShellBinding?>,
            taskRun: TaskRun,
            shellDeath: Ref.ObjectRef<IBinder.DeathRecipient?>,
            shellBinder: Ref.ObjectRef<IBinder?>,
            scope: CoroutineScope,
            metrics: DisplayMetrics,
            appAccess: AppAccessStore,
            phone: Ref.ObjectRef<PhoneSide?>,
            states: DeviceStateWatcher,
            shellUp: MutableStateFlow<Boolean>,
            resources: ResourceScope,
            dispatcher: Ref.ObjectRef<ToolDispatcher?>,
            accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
            mute: Ref.ObjectRef<AudioMute?>,
            pace: OperatingPace,
            skills: GuideCatalog,
        ): ScreenPort {
            val service = taskRun.service
            val phoneServices = PhoneServices.of(service)
            val binding = connection.element ?: phoneServices.sharedShell.acquire().also { connection.element = it }
            // Without a paired helper there is none to wait for: the run works through the accessibility service alone.
            val shell = if (phoneServices.shellControl.paired) binding.await() else null
            val display = LazyDisplay(metrics.widthPixels, metrics.heightPixels) {
                AgentDisplayFactory(shell!!, metrics, taskRun).create().also { made ->
                    resources.add(AutoCloseable { AgentDisplayRelease(made) })
                    taskRun._displayId.value = made.displayId
                    scope.launch { AgentDisplayFramesJob(made, dispatcher, taskRun, accessGuard) }
                }
            }
            val screen = AndroidScreen(ScreenAccessibility.instance.filterNotNull().first(), shell, display, ClipTyping.of(service))
            val guard = AppAccessScreenPort(
                screen, appAccess, { screen.packages() }, protectedUi = { appAccess.sensitiveUi },
                ownPackage = service.packageName,
            )
            accessGuard.element = guard
            scope.launch { AgentAccessStateJob(appAccess, dispatcher, taskRun, accessGuard) }
            if (shell == null) return guard
            shellUp.value = true
            val death = IBinder.DeathRecipient {
                taskRun.shellDied = true
                shellUp.value = false
            }
            shell.asBinder().linkToDeath(death, 0)
            shellBinder.element = shell.asBinder()
            shellDeath.element = death
            val recovery = taskRun.recovery
            recovery.restoreLeft(ShellAudio(shell), service.taskState.runs.value.map { it.key }.toSet())
            val audio = AudioMute(ShellAudio(shell), recovery.marks(taskRun.key))
            mute.element = audio
            val muter = AppMuter(
                audio, { FeatureFlags.get(service).muteTarget() }, { it != service.packageName },
                { pkg, _ -> shell.packageOfTask(shell.topTaskId(Display.DEFAULT_DISPLAY)) == pkg },
                { taskRun.muteFailedFor = it },
            )
            val side = PhoneSide(shell, display, screen, muter)
            phone.element = side
            // The apps the agent brings up get muted, and its target leaving the agent's display holds the run.
            scope.launch { taskRun.watchTarget(side) }
            scope.launch {
                screen.target.filterNotNull().collectLatest { t ->
                    val did = display.current?.displayId ?: return@collectLatest
                    states.taskMovedAway(did, t.taskId).collect { taskRun.onTargetMovedAway() }
                }
            }
            return guard
        }

        /** Moves task [taskId] back onto the agent display; false when there is none or it did not move. */
        internal suspend fun moveBackToAgent(phone: Ref.ObjectRef<PhoneSide?>, taskId: Int): Boolean {
            val side = phone.element ?: return false
            val displayId = side.display.current?.displayId ?: return false
            return withContext(Dispatchers.IO) {
                runCatching {
                    side.shell.exec("am display move-stack $taskId $displayId", 0)
                    side.shell.topTaskId(displayId) == taskId
                }.getOrDefault(false)
            }
        }

        // What the loop is told when it goes on after waiting on the user.
        private const val APPROVED = "The user approved the action. Go on."
        private const val DENIED = "The user did not approve the action. Do not do it."
        private const val HANDED_BACK = "The user handed the screen back. Go on from where it is now."
        private const val HANDED_BACK_FINISHED = "The user finished this part themselves. Go on from there."
        private const val HANDED_BACK_SKIPPED = "The user skipped this. Go on without it."
        private const val HANDED_BACK_TIMEOUT = "Nobody took over in time. Go on without it if you can."

        /** Accessibility events that come of the user's own input. */
        private val USER_INPUT = setOf(
            AccessibilityEvent.TYPE_VIEW_CLICKED, AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED,
        )
    }
}
