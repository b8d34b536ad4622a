package com.pelberio.mika.task

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.widget.Toast
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.cap.web.PageKeeper
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.ConversationTitler
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.confirm.ConfirmationCopy
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.action.ConfirmChoice
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.UserWords
import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.general.GeneralGroup
import com.pelberio.mika.core.knowledge.AppKnowledgeDrafter
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.MemoryExtractor
import com.pelberio.mika.core.memory.Utterances
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.skills.SkillDrafter
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.record.RunStore
import java.util.UUID
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.cap.web.KeptPageClose
import com.pelberio.mika.core.model.ModelSession
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.ChannelInteraction
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.DeliveryState
import com.pelberio.mika.core.run.Outbox
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.run.SendOutcome
import com.pelberio.mika.core.trigger.ConditionOutcome
import com.pelberio.mika.core.uistate.AppWait
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.license.LicenseStore
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.takeover.TakeoverActivity
import com.pelberio.mika.takeover.TakeoverQueue
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.ScreenCopy
import com.pelberio.mika.ui.StatusCopy
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

/**
 * Runs agent tasks under a foreground service with a progress notification
 * per run. Runs beyond the parallel limit wait in a queue, shown as queued.
 *
 * Questions, confirmations and takeovers reach the user through heads-up
 * notifications carrying their actions, so they appear even with the app
 * minimized.
 */
class TaskService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val taskState: TaskCenterState get() = (application as MikaApp).taskState
    private val outbox: Outbox get() = (application as MikaApp).outbox
    internal val clipLock: ReentrantLock get() = center.clipLock

    /** Tracks the runs of this service: running, queued and the apps they hold. */
    private val center: TaskCenter<TaskRun> by lazy {
        TaskCenter(
            ::limit,
            { it.conversationId },
            { it.key },
            (application as MikaApp).runStore,
            (application as MikaApp).resources,
            { conversation, goal ->
                TaskRun(conversation, goal, this, scope, freeSlot(), parallel)
            },
        )
    }
    internal val takeoverQueue: TakeoverQueue get() = center.takeoverQueue
    @Volatile private var foreground: TaskRun? = null
    @Volatile private var parallel = false
    internal val wakeLock: SharedWakeLock by lazy {
        SharedWakeLock(ScreenWakeLock(this))
    }

    /** The local channel: deliveries become notifications on this phone. */
    private val localChannel: LocalChannel by lazy {
        LocalChannel { delivery, resultId -> notifyDelivery(this, delivery, resultId) }
    }
    /** Serializes notification posts and cancels. */
    private val notifyLock = Any()
    @Volatile
    private var lastStartId = 0

    private val keeper: PageKeeper get() = (application as MikaApp).pageKeeper

    /**
     * How many runs may go at once: one unless parallel tasks are on. Re-read on
     * every call and published to the task state.
     */
    private fun limit(): ParallelLimit {
        // The single-run limit skips detection entirely and leaves the published limit untouched.
        if (!parallel) return ParallelLimit(1, null)
        val available = ParallelCapability.detect(
            Build.VERSION.SDK_INT,
            getSystemService(ActivityManager::class.java).isLowRamDevice,
            FeatureFlags.get(this).parallelMax(),
            taskState.secondDisplayFailed,
        )
        taskState._parallelLimit.value = available
        return available
    }

    /** The lowest slot no live run is using. */
    private fun freeSlot(): Int {
        val used = center.runs().map { it.slot }.toSet()
        // For example, with slots 0 and 2 in use this returns 1.
        return generateSequence(0) { it + 1 }.first { it !in used }
    }

    internal fun reservePackage(pkg: String, runKey: String, stillUsed: () -> Boolean): Boolean =
        center.reserve(pkg, runKey, stillUsed)

    internal fun packageFree(pkg: String, runKey: String, stillUsed: () -> Boolean): Boolean =
        center.appFree(pkg, runKey, stillUsed)

    internal suspend fun awaitPackage(
        pkg: String,
        runKey: String,
        timeoutMs: Long,
        free: suspend () -> Boolean,
    ): AppWait = center.awaitApp(pkg, runKey, timeoutMs, free)

    /** Holds a message for a busy thread, or starts it at once when nothing holds the thread. */
    internal fun deferMessage(threadId: String, text: String) {
        if (center.deferOrStart(threadId, text)) start(this, text, threadId)
    }

    internal fun interaction(threadId: String): ChannelInteraction =
        ChannelInteraction(outbox, localChannel, ChannelPeer("local", "phone-owner", threadId))

    internal fun otherRunHasDisplay(run: TaskRun): Boolean =
        center.running().any { it !== run && it.displayId.value >= 0 }

    internal fun hasActiveRuns(): Boolean = center.running().isNotEmpty()

    internal fun hasQueuedRuns(): Boolean = center.queued().isNotEmpty()

    /** Publishes the current runs and their conversations. */
    private fun publishRuns() {
        val runs = center.runs()
        taskState._runs.value = runs
        taskState._activeConversations.value = runs.map { it.conversationId }
    }

    /** A notification id for one run, clear of every other run's. */
    private fun id(base: Int, run: TaskRun) = base + run.slot * SLOT_STRIDE

    override fun onCreate() {
        super.onCreate()
        ensureChannels(this)

        // The kept page's notice follows the page; a missing page is acted on
        // only once a page has been seen.
        scope.launch {
            // The flow may start out null, before any page has existed. Acting on that first null
            // would stop the service right after it was created.
            var seen = false
            keeper.page.collect { page ->
                if (page != null) seen = true
                if (seen) onKeptPage(page)
            }
        }
        // Runs recorded as unfinished that this service does not hold are recovered.
        (application as MikaApp).runRecovery.recover(center.runs().map { RunId(it.key) }.toSet())
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** The wait key a takeover control carries; a negative one means none. */
    private fun waitKeyOf(intent: Intent): Int? =
        intent.getIntExtra(EXTRA_WAIT_KEY, -1).takeIf { it >= 0 }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // stopSelf(startId) only stops the service when the id is the latest one delivered. Later
        // stops use this field so they match the most recent start.
        lastStartId = startId
        // Which run a control targets: the one it names, else the one on show.
        val target = if (intent != null && intent.hasExtra(EXTRA_RUN)) {
            intent.getStringExtra(EXTRA_RUN)?.let { center.byKey(it) }
        } else {
            taskState.shownRun
        }
        when (intent?.action) {
            ACTION_CLOSE_KEPT_PAGE -> keeper.close(KeptPageClose.User)
            ACTION_START -> begin(
                newGoal = intent.getStringExtra(EXTRA_GOAL).orEmpty(),
                requestedConversation = intent.getStringExtra(EXTRA_CONVERSATION),
                messageId = intent.getStringExtra(EXTRA_MESSAGE_ID),
            )
            ACTION_RESUME -> target?.resume()
            ACTION_TAKE_OVER -> target?.takeOver(waitKeyOf(intent))
            ACTION_HAND_BACK -> target?.handBack(waitKeyOf(intent))
            ACTION_FINISHED_MYSELF -> target?.finishedMyself(waitKeyOf(intent))
            ACTION_SKIP -> target?.skip(waitKeyOf(intent))
            ACTION_PUT_ASIDE -> target?.putAside(waitKeyOf(intent))
            ACTION_CANCEL_MCP -> {
                // Resolved by the external id, not by the run on show.
                intent.getStringExtra(EXTRA_MCP_ID)?.let { id ->
                    center.runs().firstOrNull { it.mcpExternalId == id }?.let { run ->
                        if (center.cancelIfQueued(run)) cancelQueued(run) else run.cancel()
                    }
                }
            }
            ACTION_START_MCP -> {
                val externalId = intent.getStringExtra(EXTRA_MCP_ID)
                if (externalId != null) {
                    // Only one start gets through per external id.
                    if ((application as MikaApp).remoteTasks.claimStart(externalId)) {
                        begin(
                            newGoal = intent.getStringExtra(EXTRA_GOAL).orEmpty(),
                            requestedConversation = intent.getStringExtra(EXTRA_CONVERSATION),
                            provenance = RunProvenance(
                                RunOrigin.Mcp,
                                intent.getStringExtra(EXTRA_ATTENDANCE)
                                    ?.let { value -> Attendance.entries.firstOrNull { it.name == value } }
                                    ?: Attendance.Unattended,
                            ),
                            mcpExternalId = externalId,
                        )
                    }
                }
            }
            ACTION_CANCEL -> target?.let {
                if (center.cancelIfQueued(it)) cancelQueued(it) else it.cancel()
            }
            ACTION_START_TRIGGER -> begin(
                newGoal = intent.getStringExtra(EXTRA_GOAL).orEmpty(),
                requestedConversation = intent.getStringExtra(EXTRA_CONVERSATION),
                provenance = RunProvenance(RunOrigin.Trigger, Attendance.Unattended),
                triggerKey = intent.getStringExtra(EXTRA_TRIGGER_KEY),
                triggerActionGoal = intent.getStringExtra(EXTRA_TRIGGER_ACTION),
                triggerThreadId = intent.getStringExtra(EXTRA_TRIGGER_THREAD),
            )
            ACTION_APPROVE, ACTION_DECLINE -> {
                target?.confirm(
                    if (intent.action == ACTION_APPROVE) ConfirmChoice.Once
                    else ConfirmChoice.Deny,
                    if (intent.hasExtra("confirmation_request")) intent.getIntExtra("confirmation_request", 0) else null,
                )
            }
            ACTION_ANSWER -> {
                val spoken = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(KEY_REPLY)?.toString()
                    ?: intent.getStringExtra(EXTRA_ANSWER)
                // A notification reply is read first, falling back to the answer extra. Blank
                // input is ignored, and the rest is trimmed.
                if (!spoken.isNullOrBlank()) target?.answer(spoken.trim(), ::answerTooLate)
            }
        }
        // With no task busy and no kept page held, the service has nothing to do.
        if (!taskState._busy.value && keeper.page.value == null) stopSelf(startId)
        // A killed service is not restarted with a null intent. Runs that were cut off are
        // recovered from the run store in onCreate instead.
        return START_NOT_STICKY
    }

    /**
     * Starts a task, or queues it behind the limits, or — when it is spoken into
     * the conversation of a run already going — takes it as a steer.
     */
    private fun begin(
        newGoal: String,
        requestedConversation: String?,
        provenance: RunProvenance = RunProvenance(),
        triggerKey: String? = null,
        triggerActionGoal: String? = null,
        triggerThreadId: String? = null,
        mcpExternalId: String? = null,
        messageId: String? = null,
    ) {
        val gate = LicenseStore.get(this)
        if (!gate.isActive()) {
            val fromUser = provenance.origin == RunOrigin.Ui
            val prefs = getSharedPreferences("suoyi_license_gate", MODE_PRIVATE)
            val last = prefs.getLong("last_notice_at", 0)
            val now = System.currentTimeMillis()
            // A start from the app is told every time; any other start at most once a day.
            if (fromUser || now - last > 24 * 60 * 60 * 1000L) {
                prefs.edit().putLong("last_notice_at", now).apply()
                val notices = ConversationStore.shared(this)
                // Without a conversation, the notice opens a fresh one to hold the failed turn.
                val cid = requestedConversation ?: notices.newConversation()
                // Recorded as an ended, failed turn.
                runCatching { notices.append(cid, Turn(newGoal, tr(R.string.license_required_outcome), "failed")) }
                if (fromUser) Handler(Looper.getMainLooper()).post {
                    Toast.makeText(this, tr(R.string.license_toast_required), Toast.LENGTH_LONG).show()
                }
            }
            // A refused computer task is ended, so its claimed start does not stay open.
            mcpExternalId?.let {
                (application as MikaApp).remoteTasks.ended(it, TaskState.Failed(tr(R.string.license_required_outcome), FailKind.Environment), emptyList())
            }
            return
        }
        // Re-read on every start, so a changed flag applies to the next task.
        parallel = FeatureFlags.get(this).speedFlags().parallelTasks
        // A goal spoken from the app into a conversation with a run going steers that run.
        if (requestedConversation != null) {
            val running = center.byConversation(requestedConversation)
            if (running != null && provenance.origin == RunOrigin.Ui) {
                // The id is the one the user's line was saved under.
                if (messageId != null) running.steer(newGoal, messageId) else running.steer(newGoal)
                // A service started with startForegroundService must call startForeground
                // promptly, so every path that accepts work re-posts the foreground notice.
                keepForeground()
                return
            }
        }
        // A message for an existing thread waits behind whatever holds that thread.
        if (messageId != null && requestedConversation != null) {
            deferMessage(requestedConversation, newGoal)
            keepForeground()
            return
        }
        // A trigger window already being handled in the same role is not started twice.
        if (triggerKey != null) {
            val dupes = center.runs()
            // Matching on the role lets a window's condition check and its action run side by
            // side. Only a second run in the same role is refused. A check carries an action goal,
            // while an action run does not.
            if (dupes.any { it.triggerWindowKey == triggerKey && it.conditionCheck == (triggerActionGoal != null) }) {
                keepForeground()
                return
            }
        }
        val store = ConversationStore.shared(this)
        val conversation = requestedConversation ?: store.newConversation()
        // Only the automatic starts wait for a slot.
        val patient = provenance.origin == RunOrigin.Trigger || provenance.origin == RunOrigin.Mcp
        when (val result = center.tryStart(conversation, newGoal, patient)) {
            // Qualified: inside a Service a bare StartResult names the framework's own annotation.
            com.pelberio.mika.task.StartResult.AlreadyRunningInConversation -> keepForeground()
            is StartResult.Queued -> {
                nameConversation(store, conversation, newGoal, provenance)
                result.run.provenance = provenance
                result.run.triggerWindowKey = triggerKey
                result.run.triggerActionGoal = triggerActionGoal
                result.run.triggerThreadId = triggerThreadId
                // The stored run carries the trigger window too.
                if (triggerKey != null) {
                    center.store.get(RunId(result.run.key))?.let {
                        center.store.save(it.copy(triggerWindowKey = triggerKey))
                    }
                }
                result.run.mcpExternalId = mcpExternalId
                taskState._busy.value = true
                taskState._conversationId.value = conversation
                publishRuns()
                // Shown only when no running task holds the same conversation.
                if (center.running().none { it.conversationId == conversation }) result.run.show()
                result.run.queue(result.position)
                keepForeground()
            }
            is StartResult.Started -> {
                nameConversation(store, conversation, newGoal, provenance)
                taskState._busy.value = true
                taskState._conversationId.value = conversation
                val run = result.run
                run.provenance = provenance
                run.triggerWindowKey = triggerKey
                run.triggerActionGoal = triggerActionGoal
                run.triggerThreadId = triggerThreadId
                // The stored run carries the trigger window too.
                if (triggerKey != null) {
                    center.store.get(RunId(run.key))?.let {
                        center.store.save(it.copy(triggerWindowKey = triggerKey))
                    }
                }
                run.mcpExternalId = mcpExternalId
                publishRuns()
                result.run.show()

                // The service holds one foreground notification; a new run takes it
                // only when no other running run holds it.
                val main = foreground
                // The new run leaves the foreground notice where it is only while its holder is
                // still running. An ended holder gives way to the new run.
                if (main != null && main != run && center.running().contains(main)) {
                    keepForeground()
                } else {
                    foreground = run
                    startInForeground(run, progressNotification(run, run.state.value))
                }
                launch(run, store)
            }
        }
    }

    /**
     * Names a conversation in the background when its first task starts;
     * [ConversationTitler.ensure] decides whether a title is written.
     */
    private fun nameConversation(
        store: ConversationStore, id: String, first: String, provenance: RunProvenance,
    ) {
        // Only runs started from the app or over MCP name their conversation.
        if (provenance.origin != RunOrigin.Ui && provenance.origin != RunOrigin.Mcp) return
        scope.launch(Dispatchers.IO) {
            runCatching {
                val env = TaskEnvironment.of(this@TaskService)
                val counter = ModelSession.of(id)
                ConversationTitler.ensure(store, id, first) {
                    listOfNotNull(env.lightModelFactory(this@TaskService, counter), env.modelFactory(this@TaskService, counter))
                }
            }.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        }
    }

    /** The foreground notice shown before any run holds the foreground. */
    private fun preparingNotification(): Notification =
        Notification.Builder(this, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Mika")
            .setContentText(PREPARING)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(openApp())
            .build()

    /**
     * Keeps the foreground notification up while a task is being accepted: the
     * foreground run's progress, or a neutral notice when there is none.
     */
    private fun keepForeground() {
        val main = foreground
        if (main != null) {
            startInForeground(main, progressNotification(main, main.state.value))
        } else {
            startInForeground(null, preparingNotification())
        }
    }

    /** Runs one task to its outcome, records it and delivers the result. */
    private fun launch(run: TaskRun, store: ConversationStore) {
        val job = scope.launch {
            center.markRunning(run)

            val outcome: TaskState = try {
                // A run continues its conversation: the previous turns go to the model.
                val prior = runCatching { store.turns(run.conversationId) }.getOrDefault(emptyList())
                val history = prior.map { withKeptState(it) }
                run.execute(history)
            } catch (_: CancellationException) {
                TaskState.Cancelled
            } catch (_: RemoteException) {
                // The shell did not answer at all, which is not the same as an
                // action it refused.
                run.shellDied = true
                TaskState.Failed(SHELL_DIED, FailKind.Environment)
            } catch (denied: AppAccessDenied) {
                val reason = when (denied.code) {
                    "app_blocked" -> tr(R.string.task_app_blocked, denied.packageName ?: tr(R.string.task_app_this_app))
                    "app_access_unavailable" -> tr(R.string.task_app_access_unavailable)
                    "app_access_protected" -> tr(R.string.task_app_protected)
                    else -> tr(R.string.task_app_unverified)
                }
                TaskState.Failed(reason, FailKind.Environment)
            } catch (e: Exception) { TaskState.Failed(tr(R.string.task_error, e.message ?: e::class.simpleName), FailKind.Environment) }
            // A dead shell is what happened, whatever the model said afterwards,
            // unless the run succeeded. A model failure while the main model is untested
            // gets the hint to test or switch it.
            val settled = if (run.shellDied && outcome !is TaskState.Succeeded) {
                TaskState.Failed(SHELL_DIED, FailKind.Environment)
            } else RetestHint.apply(outcome, ProviderStore.get(this@TaskService).untestedMainProvider()) { tr(R.string.task_retest_hint, it) }

            // A cancelled run's draft feeds a summary of where it stopped;
            // condition checks get no summary.
            val priorSummary = if (settled == TaskState.Cancelled) run.draftText() else null
            val summarizedRun = run.runId.value
                ?.takeIf { settled == TaskState.Cancelled && !run.conditionCheck && run.hasStopMaterial(priorSummary) }
            // The run is marked as summarizing before it ends, so the UI never shows an ended run
            // without its pending summary. summarizeStop removes the mark in its finally block.
            if (summarizedRun != null) taskState._summarizing.update { it + summarizedRun }
            run.mcpExternalId?.let { externalId ->
                (application as MikaApp).remoteTasks.ended(externalId, settled, run.steers.value)
            }
            // The chat takes the run's id with its end state.
            run.runId.value?.let { r -> taskState._endedRunIds.update { it + (run.conversationId to r) }; taskState._endedRunId.value = r }
            run.end(settled)

            // A condition check is not a task the user ran, so it gets no turn.
            if (!run.conditionCheck) {
                recordTurn(store, run.conversationId, run.goal, settled, run.runId.value,
                    run.sharedFiles.value, run.joinedSteers(), run.usedGroups,
                    run.joinedInterrupted(), run.joinedFinished())
                run.settle(settled, store)
            }
            if (summarizedRun != null) summarizeStop(run, summarizedRun, priorSummary, store)

            // A condition check reports its outcome to the trigger runtime; only
            // an outcome that could not be read is recorded and told as a failure.
            if (run.conditionCheck) {
                val checkOutcome = when (settled) {
                    is TaskState.Succeeded -> ConditionOutcome.parse(settled.answer)
                    is TaskState.Failed -> ConditionOutcome.Error(settled.reason)
                    else -> ConditionOutcome.Error(tr(R.string.task_condition_interrupted))
                }
                TriggerRuntime.checked(
                    this@TaskService,
                    run.triggerWindowKey.orEmpty(),
                    run.triggerActionGoal.orEmpty(),
                    run.triggerThreadId.orEmpty(),
                    checkOutcome,
                )
                // A readable outcome, met or not, is fully handled by the trigger runtime and gets
                // no turn and no notice here.
                if (checkOutcome !is ConditionOutcome.Error) {
                    center.markDelivered(run)
                    onRunEnded(run, store)
                    return@launch
                }
                val failedCheck = TaskState.Failed(tr(R.string.task_check_unfinished, checkOutcome.reason), FailKind.Environment)
                recordTurn(store, run.conversationId, run.goal, failedCheck, run.runId.value)
                runCatching { notifyResult(run, failedCheck, "condition:${run.key}") }
                    .onFailure { Log.w(TAG, "condition failure notification failed", it) }
                center.markDelivered(run)
                onRunEnded(run, store)
                return@launch
            }

            val key = "result:${run.key}"
            center.markResult(run, describe(settled).second, key, settled is TaskState.Succeeded)
            // A plan's action run books its end against its window.
            run.triggerWindowKey?.let { w ->
                TriggerRuntime.outcomes(this@TaskService).run { if (settled is TaskState.Succeeded) delivered(w) else actionFailed(w, describe(settled).second) }
            }
            run.clearTakeoverStage()
            // This run's prompt must not outlive it.
            synchronized(notifyLock) {
                // Taken under notifyLock so a concurrent refreshNotifications cannot re-post the
                // prompt after it has been cancelled.
                getSystemService(NotificationManager::class.java).cancel(id(ID_ATTENTION, run))
            }
            var delivered = false
            val appContext = applicationContext
            // The result is delivered first; learning from the run follows it.
            runCatching {
                RunLearning.launchAfter(
                    MemoryRuntime.of(this@TaskService).scope,
                    { delivered = notifyResult(run, settled, key) == DeliveryState.Delivered },
                    { learnAfterDelivery(this@launch, delivered, settled, run, store, appContext) },
                )
            }.onFailure { Log.w(TAG, "result notification failed", it) }
            // Delivery is marked only once the notification actually went out.
            if (delivered) center.markDelivered(run)
            onRunEnded(run, store)
        }
        run.job = job
        // Runs on every completion, including cancellation and failure, so a wake lease still held
        // by this run is released.
        run.job?.invokeOnCompletion {
            run.wakeHandoff?.release()
            run.wakeHandoff = null
        }
    }

    /** Writes a summary of where a cancelled run stopped. */
    private fun summarizeStop(run: TaskRun, runId: String, draft: String?, store: ConversationStore) {
        MemoryRuntime.of(this).scope.launch {
            try {
                val summary = runCatching { run.stopSummary(draft) }
                    .onFailure { Log.w(TAG, "stop summary failed", it) }
                    .getOrNull()
                if (summary != null) withContext(Dispatchers.IO) { summaryWriter(store, run, runId, summary) }
            } finally {
                // Keep no button spinning once nothing is happening.
                taskState._summarizing.update { it - runId }
            }
        }
    }

    /**
     * Learns from a delivered run in the background: skill outcomes, memories from what the user
     * said and drafts; what it saved and drafted becomes the notes of the run's turn.
     */
    private suspend fun learnAfterDelivery(
        scope: CoroutineScope,
        delivered: Boolean,
        end: TaskState,
        run: TaskRun,
        store: ConversationStore,
        context: Context,
    ) {
        val runId = run.runId.value
        // Nothing is learned from an undelivered run, or once the service's work was cancelled (its end, which may
        // come before this starts, is no cancellation).
        if (!delivered || runId == null || scope.coroutineContext.job.isCancelled) return
        val memory = MemoryRuntime.of(context)
        val runs = RunStore(context)
        val events = runs.events(runId)
        val outcome = events.filterIsInstance<RunEvent.OutcomeJudged>().lastOrNull()
            ?.let { e -> RunOutcome.entries.firstOrNull { it.wire == e.outcome } } ?: RunOutcome.Unknown
        val catalog = GuideCatalog(null, memory.skills)
        val model = TaskEnvironment.of(context).lightModelFactory(context, ModelSession.of(run.conversationId))
        // The run's own tools: what a drafted skill may name.
        val tools = run.dispatcher
        val index = tools?.index ?: ToolIndex(GeneralGroup.tools)
        val aftermath = RunAftermath(
            run.conversationId, runId, run.goal, run.provenance.origin, end, outcome,
            Utterances((listOf(run.goal) + run.joinedSteers()).map { t -> tools?.let { UserWords.said(t, it) } ?: t }), emptyList(), emptyList(),
            index, index.names.toSet(), catalog, { events },
        )
        val notes = RunLearning(
            memory.switches.value, memory.store, memory.skills, catalog,
            model?.let(::MemoryExtractor), model?.let(::SkillDrafter), { UUID.randomUUID().toString() },
            appDrafter = model?.let(::AppKnowledgeDrafter), appDrafts = memory.appKnowledge,
        ).learn(aftermath)
        taskState._runNotes.update { it + (run.conversationId to notes) }
        if (notes.memoryNotes.isNotEmpty() || notes.skillNotes.isNotEmpty()) {
            store.updateTurn(run.conversationId, runId) { it.copy(memoryNotes = notes.memoryNotes, skillNotes = notes.skillNotes) }
        }
    }

    /** Keeps a stopped run's summary as the note of its turn, where the chat shows it. */
    private fun summaryWriter(store: ConversationStore, run: TaskRun, runId: String, summary: String) =
        store.updateTurn(run.conversationId, runId) { it.copy(note = summary) }

    private fun onRunEnded(run: TaskRun, store: ConversationStore) {
        val wasShown = taskState.shownRun == run
        // Shown status is read before center.onEnded, because ending the run may change which run
        // is shown.
        val ready = center.onEnded(run)
        // The ending run's wake lease passes to the first run starting in its place.
        run.wakeHandoff?.let { port ->
            run.wakeHandoff = null
            // When no run is ready, the lease is released here instead of leaking.
            ready.firstOrNull()?.let { it.wakeHandoff = port } ?: port.release()
        }
        publishRuns()
        // A shown run is followed by the next run of the same conversation.
        if (wasShown) ready.firstOrNull { it.conversationId == run.conversationId }?.show()

        val pending = mutableListOf<Pair<String, String>>()
        // pending is collected before the empty-center check, so waiting messages restart even
        // when the last run just ended.
        pending += center.takeReady()
        if (center.runs().isEmpty()) {
            if (pending.isNotEmpty()) {
                // begin is called without a messageId, so these starts are not deferred again.
                for ((c, g) in pending) begin(g, c)
                return
            }
            val page = keeper.page.value
            if (page != null) {
                synchronized(notifyLock) {
                    // The kept-page notice takes over the foreground before the progress notice is
                    // cancelled, so the service is never left without a foreground notification.
                    startForeground(ID_KEPT, keptNotification(page))
                    getSystemService(NotificationManager::class.java).cancel(id(ID_PROGRESS, run))
                }
                foreground = null
                taskState._busy.value = false
                return
            }
            // With no runs, no pending work and no kept page, the notice is removed and the
            // service stops against the latest start id.
            stopForeground(STOP_FOREGROUND_REMOVE)
            val startId = lastStartId
            taskState._busy.value = false
            stopSelf(startId)
            return
        }
        // Runs that got a slot leave the queue before they start.
        for (r in ready) r.dequeue()
        // The foreground notice moves to another running run. If none is running, it stays on this
        // id until the cancel below.
        if (foreground == run) {
            center.running().firstOrNull()?.let {
                foreground = it
                startInForeground(it, progressNotification(it, it.state.value))
            }
        }
        // This task's progress must not outlive it.
        synchronized(notifyLock) { getSystemService(NotificationManager::class.java).cancel(id(ID_PROGRESS, run)) }
        for (r in ready) { launch(r, store); refreshNotifications(r) }
        // Runs still waiting are renumbered in the order they will reach a slot.
        center.queued().forEachIndexed { i, r -> r.queue(i + 1) }
        for (r in center.running()) refreshNotifications(r)
        for ((c, g) in pending) begin(g, c)
    }

    /** A queued run never held a slot or a notification, so nothing of it is on screen. */
    private fun cancelQueued(run: TaskRun) {
        // The flag and its meaning belong to TaskRun. Here the run ends without its handoff ever
        // being taken up.
        run.handoffUnconsumed(true)
        run.mcpExternalId?.let { externalId ->
            (application as MikaApp).remoteTasks.ended(externalId, TaskState.Cancelled, run.steers.value)
        }
        run.end(TaskState.Cancelled)
        // A queued run never got a run id, so its turn carries null.
        recordTurn(ConversationStore.shared(this), run.conversationId, run.goal, TaskState.Cancelled, null)
        publishRuns()
        center.queued().forEachIndexed { i, r -> r.queue(i + 1) }
    }

    // ────────────────────────────────────────────────────— kept pages —

    /**
     * Shows the kept page's notice while a page is held and withdraws it on
     * release; with nothing else going, the service then stops.
     */
    private fun onKeptPage(page: KeptPage?) {
        val notifications = getSystemService(NotificationManager::class.java)
        synchronized(notifyLock) {
            // Runs are read under the lock so the foreground decision matches the notices being
            // posted.
            val idle = center.runs().isEmpty()
            if (page == null) {
                notifications.cancel(ID_KEPT)
                // The service stops only when no run exists and the busy flag is off. A page
                // closing mid-task leaves the service running.
                if (idle && !taskState._busy.value) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf(lastStartId)
                }
                return
            }
            // With no run holding the foreground, the page's notice takes it.
            if (idle && foreground == null) startForeground(ID_KEPT, keptNotification(page))
            else notifications.notify(ID_KEPT, keptNotification(page))
        }
    }

    /** What a notice in the shade can do: close the page, or open the chat beside it. */
    private fun keptNotification(page: KeptPage) =
        Notification.Builder(this, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(R.string.kept_notif_title))
            .setContentText(page.host)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            // Counts down to the page's closing time.
            .setWhen(page.closesAt)
            .setShowWhen(true).setUsesChronometer(true).setChronometerCountDown(true)
            .setContentIntent(openApp(page.conversationId))
            .addAction(
                Notification.Action.Builder(
                    null,
                    tr(R.string.kept_close),
                    PendingIntent.getService(
                        this,
                        REQUEST_CLOSE_KEPT,
                        Intent(this, TaskService::class.java).setAction(ACTION_CLOSE_KEPT_PAGE),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                ).build(),
            )
            .addAction(
                Notification.Action.Builder(null, tr(R.string.kept_open_chat), openApp(page.conversationId)).build(),
            )
            .build()

    /**
     * Marks a turn's kept page as closed by app exit when the page it kept is
     * no longer the one held.
     */
    private fun withKeptState(turn: Turn): Turn = when {
        // A turn gets AppExit as its close reason only when it kept a page, has no reason recorded
        // yet, and the page held now belongs to a different run or no page is held.
        turn.keptPage != null && turn.keptPageClosed == null &&
            keeper.page.value?.runId != turn.runId -> turn.copy(
            keptPageClosed = KeptPageClose.AppExit.wire,
        )
        else -> turn
    }

    /**
     * Persists one turn: the run's goal and its outcome. A failed write is
     * logged. Other ended states record nothing.
     */
    private fun recordTurn(
        store: ConversationStore,
        conversationId: String,
        goal: String,
        outcome: TaskState,
        runId: String?,
        sharedFiles: List<SharedFile> = emptyList(),
        steers: List<String> = emptyList(),
        usedGroups: List<String> = emptyList(),
        interrupted: List<String> = emptyList(),
        finished: List<String> = emptyList(),
    ) {
        // Idle and in-progress states return before anything is written.
        val turn = when (outcome) {
            is TaskState.Succeeded ->
                if (outcome.doubtful) Turn(goal, outcome.answer, "unverified", outcome.note, unconfirmed = outcome.unconfirmed)
                else Turn(goal, outcome.answer, "succeeded")
            // The real reason, not a placeholder the model would have to explain.
            is TaskState.Failed -> Turn(goal, outcome.reason, "failed")
            // Nothing ran to completion, so the turn says so.
            TaskState.Cancelled -> Turn(goal, "已取消", "cancelled")
            else -> return
        }.copy(runId = runId, steers = steers, interruptedReplies = interrupted, finishedReplies = finished,
            groups = usedGroups)
        // A null runId still asks the keeper; whatever it returns decides whether the turn records
        // a kept page.
        val kept = keeper.recordFor(runId)
        val marked = if (kept != null) turn.copy(keptPage = kept.first, keptPageClosed = kept.second)
        else turn
        try {
            store.append(conversationId, marked, sharedFiles)
        } catch (e: Throwable) {
            Log.w(TAG, "could not save conversation turn", e)
        }
    }

    // ────────────────────────────────────────────────────— notifications —

    /** Re-publishes one run's progress and prompt. */
    internal fun refreshNotifications(run: TaskRun) {
        synchronized(notifyLock) {
            // A run with no state to show publishes nothing.
            val state = run.shownState() ?: return
            // Ended and queued runs post no progress or prompt. Their own paths cancel those
            // notices.
            if (!state.isActive() || center.isQueued(run)) return
            val nm = getSystemService(NotificationManager::class.java)
            nm.notify(id(ID_PROGRESS, run), progressNotification(run, state))
            val attention = attentionNotification(run, state)
            // An absent prompt cancels the old one, so a prompt the user already answered does not
            // linger.
            if (attention != null) nm.notify(id(ID_ATTENTION, run), attention)
            else nm.cancel(id(ID_ATTENTION, run))
        }
    }

    /**
     * Every non-takeover state counts as awaiting the user. A takeover counts only once its stage
     * has moved past None.
     */
    private fun awaitingUser(run: TaskRun, state: TaskState) =
        state !is TaskState.WaitingTakeover || run.takeoverStage.value != Takeover.Stage.None

    /**
     * A run with no takeover counts as first in the queue.
     */
    private fun takeoverFirst(run: TaskRun) = run.takeover?.let { takeoverQueue.isFirst(it) } ?: true

    /** Promotes one task to the foreground slot the service holds. */
    private fun startInForeground(run: TaskRun?, n: Notification) {
        // With no run, the id is ID_PROGRESS, which is also the progress id of slot 0. The
        // preparing notice is therefore replaced, not duplicated, when a slot-0 run takes the
        // foreground.
        val id = run?.let { id(ID_PROGRESS, it) } ?: ID_PROGRESS
        // From API 34, a foreground service must declare its type when it calls startForeground.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(id, n)
        }
    }

    private fun progressNotification(run: TaskRun, state: TaskState): Notification {
        val (_, body) = describe(state) { ConfirmationNotifier.appLabel(this, it) }
        val muted = run.muteFailedFor?.let { "\n" + tr(R.string.task_may_make_sound) }.orEmpty()
        // "Queued" is shown only for a takeover waiting behind another run's takeover.
        val waiting = state is TaskState.WaitingTakeover && !takeoverFirst(run)
        val builder = Notification.Builder(this, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(R.string.task_notif_title, ScreenCopy.plain(run.goal)))
            .setContentText("$body$muted${if (waiting) "\n$TAKEOVER_QUEUED" else ""}")
            .setStyle(Notification.BigTextStyle().bigText("$body$muted${if (waiting) "\n$TAKEOVER_QUEUED" else ""}"))
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(openApp())
        // The count of running tasks shows only when there are several.
        val active = center.running().size
        // With a single running task, no count is shown.
        if (active >= 2) builder.setSubText(trPlural(R.plurals.task_active, active))
        if (state is TaskState.WaitingTakeover) {
            // Takeover buttons go only to the run at the front of the takeover queue. Runs behind
            // it get Stop alone.
            if (awaitingUser(run, state) && takeoverFirst(run)) {
                takeoverActions(run).forEach { builder.addAction(it) }
            } else {
                builder.addAction(action(run, tr(R.string.chat_stop), ACTION_CANCEL, 2))
            }
        } else if (state is TaskState.WaitingInput) {
            builder.addAction(replyAction(run, state.options))
            builder.addAction(action(run, tr(R.string.chat_stop), ACTION_CANCEL, 2))
        } else {
            if (state is TaskState.Held && state.reason.resumable) {
                builder.addAction(action(run, tr(R.string.chat_continue), ACTION_RESUME, 1))
            }
            builder.addAction(action(run, tr(R.string.chat_stop), ACTION_CANCEL, 2))
        }
        return builder.build()
    }

    /** Tells the user an answer came after the run stopped waiting for it. */
    private fun answerTooLate(): Boolean =
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this, getString(R.string.input_too_late, INPUT_TIMEOUT_MINUTES), Toast.LENGTH_LONG).show()
        }

    /**
     * The heads-up notice for a run waiting on the user: a confirmation, a
     * takeover or a question.
     */
    private fun attentionNotification(run: TaskRun, state: TaskState): Notification? {
        if (!awaitingUser(run, state)) return null
        // The capsule already asks in front, so the notice comes quietly.
        val covered = (application as MikaApp).capsule.showing.value
        if (state is TaskState.WaitingConfirmation) {
            return ConfirmationNotifier.build(
                this,
                CHANNEL_ATTENTION,
                state,
                TaskService::class.java,
                ACTION_APPROVE,
                ACTION_DECLINE,
                openApp(),
                run.slot * SLOT_STRIDE,
                EXTRA_RUN to run.key,
                covered,
            )
        }
        val waiting = state is TaskState.WaitingTakeover
        // A takeover behind another gets no prompt at all. Its progress notice shows the queued
        // line instead.
        if (waiting && !takeoverFirst(run)) return null
        val (title, body) = when (state) {
            is TaskState.WaitingTakeover -> {
                val handedOver = when (run.takeover?.problem?.value) {
                    null -> if (run.takeoverStage.value == Takeover.Stage.HandedOver) {
                        getString(R.string.takeover_handed_over_hint)
                    } else null
                    Takeover.Problem.MoveToMainFailed -> getString(R.string.takeover_move_to_main_failed)
                    Takeover.Problem.WebBusy -> getString(R.string.takeover_web_busy)
                    Takeover.Problem.MoveBackFailed -> getString(R.string.takeover_move_back_failed)
                }
                val why = StatusCopy.paymentLines(state.item, state.amount, state.address)
                val behind = run.takeover?.let(takeoverQueue::behind) ?: 0
                // Zero runs behind adds no line. For example, 2 behind adds the plural "2 behind"
                // line.
                val queued = behind.takeIf { it > 0 }?.let { trPlural(R.plurals.task_behind, it) }
                takeoverTitle(state.reason) to
                    listOfNotNull(
                        state.message, why, handedOver, queued,
                    ).joinToString("\n")
            }
            is TaskState.WaitingInput -> getString(R.string.input_title) to
                "${state.prompt}\n${getString(R.string.no_answer_note, INPUT_TIMEOUT_MINUTES)}"
            else -> return null
        }
        return Notification.Builder(this, CHANNEL_ATTENTION)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp())
            .apply {
                if (covered) alertQuietly(this)
                if (waiting) {
                    takeoverActions(run).forEach { addAction(it) }
                } else if (state is TaskState.WaitingInput) {
                    addAction(replyAction(run, state.options))
                    (state.options ?: emptyList()).take(2).forEachIndexed { i, opt ->
                        addAction(answerAction(run, opt, i))
                    }
                }
            }
            .build()
    }

    /** Posts without sound or vibration: a group member whose group alerts only for its summary. */
    private fun alertQuietly(builder: Notification.Builder) {
        builder.setGroup(QUIET_GROUP).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
    }

    /** The title of a takeover notification, naming why. */
    private fun takeoverTitle(reason: String): String = when (reason) {
        "payment" -> getString(R.string.takeover_title_reason, getString(R.string.takeover_reason_payment))
        "login" -> getString(R.string.takeover_title_reason, getString(R.string.takeover_reason_login))
        "captcha" -> getString(R.string.takeover_title_reason, getString(R.string.takeover_reason_captcha))
        "decision" -> getString(R.string.takeover_title_reason, getString(R.string.takeover_reason_decision))
        "access_blocked" -> getString(R.string.takeover_title_reason, getString(R.string.takeover_reason_access_blocked))
        else -> getString(R.string.takeover_title)
    }

    /** The takeover response set, worded by where the handoff stands. */
    private fun takeoverActions(run: TaskRun): List<Notification.Action> {
        val cancel = action(run, getString(R.string.action_cancel_task), ACTION_CANCEL, 2)
        return if (run.takeoverStage.value == Takeover.Stage.HandedOver) {
            listOf(
                takeoverAction(run, getString(R.string.action_hand_back), ACTION_HAND_BACK, 4),
                takeoverAction(run, getString(R.string.action_finished_myself), ACTION_FINISHED_MYSELF, 5),
                cancel,
            )
        } else {
            listOf(
                takeoverAction(run, getString(R.string.action_take_over), ACTION_TAKE_OVER, 3),
                takeoverAction(run, getString(R.string.action_skip), ACTION_SKIP, 7),
                cancel,
            )
        }
    }

    /** One action that opens this run's takeover screen rather than acting from the shade. */
    private fun takeoverAction(run: TaskRun, title: String, action: String, code: Int): Notification.Action {
        // Takeover actions open the activity rather than the service, so they share codes with
        // service actions (3, 4, 5, 7) only across different components.
        val request = code + run.slot * SLOT_STRIDE
        val intent = Intent(this, TakeoverActivity::class.java)
            .setAction(action)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_RUN, run.key)
            .apply { run.takeover?.waitKey?.let { putExtra(EXTRA_WAIT_KEY, it) } }
        // These are immutable, since the wait key travels as an extra the receiver reads
        // unchanged.
        val pi = PendingIntent.getActivity(
            this, request, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(null, title, pi).build()
    }

    /** A free-text reply to the run's question, with its options offered as choices. */
    private fun replyAction(run: TaskRun, options: List<String>?): Notification.Action {
        val remote = RemoteInput.Builder(KEY_REPLY)
            .setLabel(getString(R.string.reply_hint))
            .apply { if (!options.isNullOrEmpty()) setChoices(options.toTypedArray()) }
            .build()
        // A reply typed into this notification belongs to this task alone.
        val pi = PendingIntent.getService(
            this, run.slot * SLOT_STRIDE + 6,
            Intent(this, TaskService::class.java)
                .setAction(ACTION_ANSWER)
                .putExtra(EXTRA_RUN, run.key),
            // A RemoteInput reply mutates the intent, so it must be mutable.
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(null, getString(R.string.action_reply), pi)
            .addRemoteInput(remote).build()
    }

    /** One option button that answers the run with that string directly. */
    private fun answerAction(run: TaskRun, option: String, index: Int): Notification.Action {
        // Both option buttons carry the same action and component, and a PendingIntent is matched
        // by request code and intent, not by extras. The offset by index (codes 10 and 11) stops
        // FLAG_UPDATE_CURRENT from overwriting the first option's answer with the second's.
        val pi = PendingIntent.getService(
            this, index + 10 + run.slot * SLOT_STRIDE,
            Intent(this, TaskService::class.java)
                .setAction(ACTION_ANSWER)
                .putExtra(EXTRA_ANSWER, option)
                .putExtra(EXTRA_RUN, run.key),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(null, option, pi).build()
    }

    /**
     * Delivers one result through the outbox on the local channel and returns
     * how the delivery ended, instead of throwing.
     */
    private suspend fun notifyResult(run: TaskRun, outcome: TaskState, deliveryId: String): DeliveryState {
        val (title, body) = describe(outcome)
        val peer = ChannelPeer("local", "phone-owner", run.conversationId)
        val result = Delivery.Result(deliveryId = deliveryId, threadId = run.conversationId, title = title, text = body)
        val receipt = outbox.deliver(localChannel, peer, result)
        // A failed delivery is logged and returned, never thrown.
        if (receipt.state != DeliveryState.Delivered) Log.w(TAG, "result delivery ${receipt.state}: $deliveryId")
        return receipt.state
    }

    private fun action(run: TaskRun, title: String, action: String, code: Int): Notification.Action {
        val pi = PendingIntent.getService(
            this, code + run.slot * SLOT_STRIDE,
            Intent(this, TaskService::class.java)
                .setAction(action)
                .putExtra(EXTRA_RUN, run.key),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(null, title, pi).build()
    }

    private fun openApp(conversationId: String? = null): PendingIntent = openApp(this, conversationId)

    override fun onDestroy() {
        // The scope is cancelled first, so no run coroutine writes state after the interrupted
        // status below has been published.
        scope.cancel()
        // A kept page does not outlive the service.
        keeper.close(KeptPageClose.AppExit)
        getSystemService(NotificationManager::class.java).cancel(ID_KEPT)
        // Runs still going end with the service, recorded as interrupted.
        if (center.runs().isNotEmpty()) {
            // Unfinished runs in the store are marked interrupted before each MCP caller hears of
            // the end.
            center.store.interruptUnfinished()
            val remote = (application as MikaApp).remoteTasks
            center.runs().forEach { run ->
                run.mcpExternalId?.let { externalId ->
                    remote.ended(externalId, TaskState.Failed(tr(R.string.task_interrupted), FailKind.Interrupted), run.steers.value)
                }
            }
            (application as MikaApp).runRecovery.settleInterrupted()
            taskState._state.value = TaskState.Failed(tr(R.string.task_interrupted), FailKind.Interrupted)
            taskState._runs.value = emptyList()
            taskState._activeConversations.value = emptyList()
            taskState.shownRun = null
        }
        // The busy flag is cleared whether or not runs were still going.
        taskState._busy.value = false
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MikaTask"

        const val ACTION_START = "com.pelberio.mika.task.START"
        // A run started over MCP.
        const val ACTION_START_MCP = "com.pelberio.mika.task.START_MCP"
        // Cancels the MCP run with a given external id.
        const val ACTION_CANCEL_MCP = "com.pelberio.mika.task.CANCEL_MCP"

        // A run started by a trigger, either a condition check or its action.
        const val ACTION_START_TRIGGER = "com.pelberio.mika.task.START_TRIGGER"
        private const val EXTRA_GOAL = "goal"
        private const val EXTRA_CONVERSATION = "conversation"
        private const val EXTRA_MESSAGE_ID = "message_id"
        private const val EXTRA_MCP_ID = "mcp_id"
        private const val EXTRA_ATTENDANCE = "attendance"

        private const val EXTRA_TRIGGER_KEY = "trigger_key"
        private const val EXTRA_TRIGGER_ACTION = "trigger_action"
        private const val EXTRA_TRIGGER_THREAD = "trigger_thread"

        const val CHANNEL_PROGRESS = "task_progress"
        // The result channel; [ensureChannels] deletes the older [OLD_CHANNEL_RESULT].
        const val CHANNEL_RESULT = "task_result_v2"
        const val OLD_CHANNEL_RESULT = "task_result"
        // Questions, confirmations and takeovers.
        const val CHANNEL_ATTENTION = "task_attention"

        const val ACTION_ANSWER = "com.pelberio.mika.task.ANSWER"
        const val ACTION_APPROVE = "com.pelberio.mika.task.APPROVE"
        const val ACTION_DECLINE = "com.pelberio.mika.task.DECLINE"
        const val ACTION_TAKE_OVER = "com.pelberio.mika.task.TAKE_OVER"
        const val ACTION_HAND_BACK = "com.pelberio.mika.task.HAND_BACK"
        const val ACTION_FINISHED_MYSELF = "com.pelberio.mika.task.FINISHED_MYSELF"
        const val ACTION_SKIP = "com.pelberio.mika.task.SKIP"
        const val ACTION_PUT_ASIDE = "com.pelberio.mika.task.PUT_ASIDE"
        const val ACTION_CANCEL = "com.pelberio.mika.task.CANCEL"
        const val ACTION_RESUME = "com.pelberio.mika.task.RESUME"
        const val ACTION_CLOSE_KEPT_PAGE = "com.pelberio.mika.task.CLOSE_KEPT_PAGE"
        /**
         * 15 × 60 × 1000 = 900_000 ms, which is 15 minutes.
         */
        const val CONFIRM_TIMEOUT_MS = 15 * 60 * 1000L
        const val INPUT_TIMEOUT_MINUTES = 15L
        /**
         * 15 × 60 × 1000 = 900_000 ms, matching the minutes shown to the user.
         */
        const val INPUT_TIMEOUT_MS = INPUT_TIMEOUT_MINUTES * 60 * 1000L
        // An answer text; a notification reply arrives as RemoteInput under [KEY_REPLY].
        private const val EXTRA_ANSWER = "answer"
        // Which task a control is for. One intent serves every run, so it names one.
        const val EXTRA_RUN = "com.pelberio.mika.task.RUN"
        const val EXTRA_WAIT_KEY = "com.pelberio.mika.task.WAIT_KEY"
        private const val KEY_REPLY = "reply"

        private const val ID_PROGRESS = 1
        const val ID_RESULT = 2
        private const val ID_ATTENTION = 3
        private const val ID_KEPT = 4
        private const val REQUEST_CLOSE_KEPT = 99
        private const val QUIET_GROUP = "quiet"
        private const val RESULT_IDS = 1000
        // Notification ids and request codes of a run are offset by its slot times this.
        private const val SLOT_STRIDE = 100
        // Result notification ids start here, apart from the fixed ids.
        private const val ID_RESULT_FIRST = 10_000

        internal val CHANNEL_IMPORTANCE = mapOf(
            CHANNEL_PROGRESS to NotificationManager.IMPORTANCE_LOW,
            CHANNEL_RESULT to NotificationManager.IMPORTANCE_HIGH,
            CHANNEL_ATTENTION to NotificationManager.IMPORTANCE_HIGH,
        )
        private val resultCount = AtomicInteger()

        /** Creates the notification channels and deletes the old result channel. */
        internal fun ensureChannels(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)
            val names = mapOf(
                CHANNEL_PROGRESS to tr(R.string.channel_progress),
                CHANNEL_RESULT to tr(R.string.channel_result),
                CHANNEL_ATTENTION to tr(R.string.channel_attention),
            )
            // Deleting and creating channels can be repeated on every create without harm.
            nm.deleteNotificationChannel(OLD_CHANNEL_RESULT)
            CHANNEL_IMPORTANCE.forEach { (id, importance) ->
                nm.createNotificationChannel(NotificationChannel(id, names.getValue(id), importance))
            }
        }

        internal fun openApp(context: Context, threadId: String? = null): PendingIntent =
                PendingIntent.getActivity(
                    context,
                    // One request code per thread.
                    threadId?.hashCode() ?: 0,
                    openAppIntent(context, threadId),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        internal fun openAppIntent(context: Context, threadId: String? = null): Intent =
            Intent(context, MainActivity::class.java).apply {
                // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity. NEW_TASK is required
                // when starting from a non-activity context such as this service.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
                if (threadId != null) {
                    putExtra("open_conversation", threadId)
                }
            }

        /**
         * Result ids cycle through 10_000..10_999, so the 1001st result reuses 10_000 and replaces
         * that notice if it is still shown. Run ids stay below 10_000 while slots stay below 100,
         * so the two ranges do not meet.
         */
        internal fun nextResultId() = resultCount.getAndIncrement() % RESULT_IDS + ID_RESULT_FIRST

        internal fun notifyDelivery(context: Context, delivery: Delivery, resultId: Int): SendOutcome {
            val nm = context.getSystemService(NotificationManager::class.java)
            when (delivery) {
                is Delivery.Result -> nm.notify(
                    resultId,
                    Notification.Builder(context, CHANNEL_RESULT)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(delivery.title)
                        .setContentText(delivery.text)
                        .setStyle(Notification.BigTextStyle().bigText(delivery.text))
                        .setContentIntent(openApp(context, delivery.threadId))
                        .setAutoCancel(true)
                        .build(),
                )
                is Delivery.Notice -> nm.notify(
                    nextResultId(),
                    Notification.Builder(context, CHANNEL_RESULT)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("Mika")
                        .setContentText(delivery.text)
                        .setContentIntent(openApp(context, delivery.threadId))
                        .setAutoCancel(true)
                        .build(),
                )
                is Delivery.Ask -> Unit
                is Delivery.Progress -> Unit
            }
            return SendOutcome.Delivered
        }

        private val TAKEOVER_QUEUED: String get() = tr(R.string.task_takeover_queued)

        val TOO_OLD: String get() = tr(R.string.task_too_old)
        internal val PREPARING: String get() = tr(R.string.runtime_preparing)

        val SHELL_DIED: String get() = tr(R.string.task_shell_died)

        internal fun loopMayPublish(state: TaskState): Boolean = state.isActive()

        /** Whether [state] belongs to a run still going. */
        fun isActive(state: TaskState): Boolean = state.isActive()

        /** Whether a state belongs to a run still going. */
        internal fun TaskState.isActive() = this != TaskState.Idle &&
            this !is TaskState.Succeeded && this !is TaskState.Failed && this != TaskState.Cancelled

        fun start(context: Context, goal: String, conversationId: String? = null, messageId: String? = null) {
            context.startForegroundService(
                Intent(context, TaskService::class.java)
                    .setAction(ACTION_START)
                    .putExtra(EXTRA_GOAL, goal)
                    .apply { conversationId?.let { putExtra(EXTRA_CONVERSATION, it) } }
                    .apply { messageId?.let { putExtra(EXTRA_MESSAGE_ID, it) } },
            )
        }

        /**
         * Hands a trigger firing to the service, pinned to its thread. With a
         * [conditionGoal] the run is a read-only check, and [goal] becomes the
         * action to take once the condition is met.
         */
        fun startTrigger(
            context: Context,
            goal: String,
            threadId: String,
            windowKey: String,
            conditionGoal: String?,
        ) {
            // A condition check carries this instruction, and its JSON reply is what
            // ConditionOutcome.parse reads. An action run carries the goal unchanged.
            val text = conditionGoal?.let {
                "$it\nRead-only check. At the end, output only JSON: {\"met\":true or false," +
                    "\"evidence\":\"short supporting evidence\"}. If you cannot check, report failure; do not guess."
            } ?: goal
            context.startForegroundService(
                Intent(context, TaskService::class.java)
                    .setAction(ACTION_START_TRIGGER)
                    .putExtra(EXTRA_GOAL, text)
                    .putExtra(EXTRA_CONVERSATION, threadId)
                    .putExtra(EXTRA_TRIGGER_KEY, windowKey)
                    .putExtra(EXTRA_TRIGGER_THREAD, threadId)
                    .apply {
                        // The action goal is sent only with a condition check. Its presence is
                        // what the duplicate check in begin reads as the check role.
                        if (conditionGoal != null) putExtra(EXTRA_TRIGGER_ACTION, goal)
                    },
            )
        }

        /** Hands an MCP start to the service. */
        fun startMcp(
            context: Context,
            goal: String,
            conversation: String,
            externalId: String,
            attendance: Attendance,
        ) {
            context.startForegroundService(
                Intent(context, TaskService::class.java)
                    .setAction(ACTION_START_MCP)
                    .putExtra(EXTRA_GOAL, goal)
                    .putExtra(EXTRA_CONVERSATION, conversation)
                    .putExtra(EXTRA_MCP_ID, externalId)
                    .putExtra(EXTRA_ATTENDANCE, attendance.name),
            )
        }

        /**
         * Cancels the MCP run carrying [externalId]. When no such run is there,
         * nothing is sent.
         */
        fun cancelMcp(context: Context, externalId: String) {
            val state = (context.applicationContext as MikaApp).taskState
            // Checked against the published runs, so a cancel for a run that is already gone does
            // not start the service.
            if (state.runs.value.none { it.mcpExternalId == externalId }) return
            // startService rather than startForegroundService: a cancel only goes out while runs
            // exist, which means the service is already in the foreground.
            context.startService(
                Intent(context, TaskService::class.java)
                    .setAction(ACTION_CANCEL_MCP)
                    .putExtra(EXTRA_MCP_ID, externalId),
            )
        }

        fun cancel(context: Context, runKey: String? = null) = send(context, ACTION_CANCEL, null, runKey)

        fun resume(context: Context, runKey: String? = null) = send(context, ACTION_RESUME, null, runKey)

        fun takeOver(context: Context, waitKey: Int? = null, runKey: String? = null) =
            send(context, ACTION_TAKE_OVER, waitKey, runKey)

        fun handBack(context: Context, waitKey: Int? = null, runKey: String? = null) =
            send(context, ACTION_HAND_BACK, waitKey, runKey)

        fun finishedMyself(context: Context, waitKey: Int? = null, runKey: String? = null) =
            send(context, ACTION_FINISHED_MYSELF, waitKey, runKey)

        fun skip(context: Context, waitKey: Int? = null, runKey: String? = null) =
            send(context, ACTION_SKIP, waitKey, runKey)

        fun putAside(context: Context, waitKey: Int? = null, runKey: String? = null) =
            send(context, ACTION_PUT_ASIDE, waitKey, runKey)

        fun answer(context: Context, text: String, runKey: String? = null) {
            // Answers only reach a run still going.
            if (!stateFor(context, runKey).isActive()) return
            context.startService(
                Intent(context, TaskService::class.java)
                    .setAction(ACTION_ANSWER)
                    .putExtra(EXTRA_ANSWER, text)
                    .apply { if (runKey != null) putExtra(EXTRA_RUN, runKey) },
            )
        }

        // The key ties the decision to one confirmation request.
        fun approve(context: Context, key: Int, runKey: String? = null) =
            confirm(context, ACTION_APPROVE, key, runKey)

        fun decline(context: Context, key: Int, runKey: String? = null) =
            confirm(context, ACTION_DECLINE, key, runKey)

        private fun confirm(context: Context, action: String, key: Int, runKey: String?) {
            if (!stateFor(context, runKey).isActive()) return
            context.startService(
                Intent(context, TaskService::class.java)
                    .setAction(action)
                    .putExtra("confirmation_request", key)
                    .apply { if (runKey != null) putExtra(EXTRA_RUN, runKey) },
            )
        }

        /** The state the asked-about run is in at this instant. */
        private fun stateFor(context: Context, runKey: String?): TaskState {
            val state = (context.applicationContext as MikaApp).taskState
            return if (runKey != null) {
                // An unknown run key reads as Idle, so the control is not sent.
                state.runs.value.firstOrNull { it.key == runKey }?.state?.value ?: TaskState.Idle
            } else state.state.value
        }

        /** Sends a control to the service only while the targeted run is still active. */
        private fun send(context: Context, action: String, code: Int?, runKey: String?) {
            if (!stateFor(context, runKey).isActive()) return
            context.startService(
                Intent(context, TaskService::class.java)
                    .setAction(action)
                    .apply {
                        if (code != null) putExtra(EXTRA_WAIT_KEY, code)
                        if (runKey != null) putExtra(EXTRA_RUN, runKey)
                    },
            )
        }

        /** Title and body for a status, in the task voice on both surfaces. */
        internal fun describe(
            state: TaskState,
            appLabel: (String) -> String = { it },
        ): Pair<String, String> = when {
            state == TaskState.Idle -> "Mika" to ""
            state is TaskState.Running -> tr(R.string.task_running) to (state.progress?.let(StatusCopy::progress)
                ?: if (state.step == 0) state.note
                else tr(R.string.task_step_note, state.step, state.note).trimEnd(':', ' '))
            state is TaskState.Held -> {
                // A locked screen, a queued run, a resumable pause, or a wait on the user.
                when {
                    // The locked screen is checked before the queued and resumable flags, so it
                    // wins when more than one applies.
                    state.reason == TaskGate.LOCKED ->
                        tr(R.string.task_wait_unlock) to tr(R.string.task_wait_unlock_body)
                    state.reason.queued -> tr(R.string.chat_queued) to state.reason.why
                    state.reason.resumable -> tr(R.string.chat_paused) to state.reason.why
                    else -> tr(R.string.chat_waiting_for_you) to state.reason.why
                }
            }
            state is TaskState.WaitingTakeover -> tr(R.string.takeover_title) to state.message
            state is TaskState.WaitingInput -> tr(R.string.input_title) to state.prompt
            state is TaskState.WaitingConfirmation ->
                ConfirmationCopy.title(state.request) to ConfirmationCopy.detail(state.request, appLabel(state.request.app))
            state is TaskState.Succeeded ->
                if (state.doubtful) {
                    // A doubtful success without a note shows only the answer under the unverified
                    // title.
                    val reason = state.note?.let { tr(R.string.task_reason, it) + "\n" }.orEmpty()
                    tr(R.string.chat_unverified) to (reason + state.answer)
                } else tr(R.string.task_done) to state.answer
            state is TaskState.Failed -> tr(R.string.task_not_done) to state.reason
            state == TaskState.Cancelled -> tr(R.string.task_stopped) to tr(R.string.task_stopped_body)
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
