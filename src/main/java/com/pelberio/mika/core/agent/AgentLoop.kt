package com.pelberio.mika.core.agent

import com.pelberio.mika.core.action.ActionExecutor
import com.pelberio.mika.core.action.ActionRecorder
import com.pelberio.mika.core.action.ApprovalSettings
import com.pelberio.mika.core.action.Origin
import com.pelberio.mika.core.action.execution
import com.pelberio.mika.core.gate.ConfirmationGate
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink
import com.pelberio.mika.core.replay.RouteMatcher
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.parseArgs
import com.pelberio.mika.core.verify.Verifier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonPrimitive

/**
 * One agent run: asks [model] for the next step (through [ModelCaller]: retries, compaction,
 * Light/Main routing with [router]), runs the tool calls it makes through [tools], feeds the
 * results back, and stops on an answer without tool calls, a tool outcome that ends the run
 * ([StopRules]), or the step limit of the spec. [onText] gets the reply text as it streams.
 * An answer is reviewed ([AnswerReview]: grounded in what the tools observed, and read by
 * [verifier] where one is given) before the run ends with it. A saved route that fits the goal
 * ([routes]) is replayed first; the user's messages reach the model as [screens] renders them.
 */
class AgentLoop(
    model: ChatModel,
    private val tools: ToolDispatcher,
    private val system: String = Prompts.system(),
    router: ModelRouter? = null,
    flags: SpeedFlags = SpeedFlags(),
    retry: RetryPolicy = RetryPolicy(),
    private val emit: (RunEvent) -> Unit = {},
    private val now: () -> Long = System::currentTimeMillis,
    private val onText: ((String) -> Unit)? = null,
    verifier: Verifier? = null,
    /** The user's approvals of irreversible actions in do_steps batches; null where nobody can approve. */
    confirmations: ConfirmationGate? = null,
    /** Waited on before each screen write: the run's hold while its screen can't take one. */
    gate: suspend () -> Unit = {},
    /** Whether the user lets the run act without asking first ("work without asking"). */
    approvals: ApprovalSettings = ApprovalSettings.ASK,
    /** The saved routes a fresh run is replayed from where one fits its goal; null: none. */
    routes: RouteMatcher? = null,
    /** Shows a replay's progress. */
    show: (TaskState.Running) -> Unit = {},
    /** Renders messages that quote the user's shared screens; null: messages go as written. */
    private val screens: UserScreenTurns? = null,
) {
    private val caller = ModelCaller(model, tools, router, flags, retry, emit, now)
    private val review = AnswerReview(tools, verifier, emit, now)
    private val guards = OperationGuards()
    private val executor = ActionExecutor(tools, guards, confirmations, gate, ActionRecorder(object : RunSink {
        override fun event(e: RunEvent) = emit(e)
    }, clock = now), approvals = approvals)
    private val replay = routes?.let { RouteReplay(it, tools, gate, show, emit, now) }
    @Volatile private var body: Deferred<TaskState>? = null
    @Volatile private var cancelled = false
    private var conversation: MutableList<Message>? = null

    suspend fun run(spec: RunSpec, inbox: RunInbox): TaskState = coroutineScope {
        val running = async(inbox) { steps(spec, inbox) }
        body = running
        if (cancelled) running.cancel()
        try {
            running.await()
        } catch (e: CancellationException) {
            // Only a cancel() of this run ends it as Cancelled; the caller's own cancellation goes on.
            if (cancelled && running.isCancelled) TaskState.Cancelled else throw e
        }
    }.also { end ->
        // The run's end goes on its record: the timeline's outcome, the run's metrics and its trace.
        if (end is TaskState.Terminal) emit(RunEvent.TaskEnded(now(),
            when (end) { is TaskState.Succeeded -> "succeeded"; is TaskState.Failed -> "failed"; else -> "cancelled" },
            if (end is TaskState.Failed) end.kind.name else if (end == TaskState.Cancelled) "Cancelled" else null))
    }

    /** The run ended as [end], judged [outcome]: a route it replayed is credited when the run was done. */
    suspend fun noteResult(end: TaskState, outcome: RunOutcome) {
        replay?.noteResult(end, outcome)
    }

    /** Stops the run; [run] then returns [TaskState.Cancelled]. */
    fun cancel() {
        cancelled = true
        body?.cancel()
    }

    private suspend fun steps(spec: RunSpec, inbox: RunInbox): TaskState {
        // A run that stopped to wait for the user (question, confirmation, takeover) goes on from where it
        // stopped when it is run again: the user's reply comes in through the inbox.
        val track = StepTrack()
        val history = conversation ?: mutableListOf(said(spec.goal)).also {
            conversation = it
            caller.reset(system)
            // A saved route that fits the goal is replayed first; the model goes on from where it ended.
            replay?.run(spec.goal, it, executor, ContextBuilder(), track)
        }
        var acted = false
        var outward = false
        var unreadChange = false
        for (step in 1..spec.maxSteps) {
            tools.step = step
            // Steers sent while the last step ran reach the model before its next reply.
            inbox.drain().forEach { history += said(it) }
            val t0 = now()
            val offered = tools.specs()
            val batchable = offered.map { it.name }.filter { tools.index[it]?.batchable == true }
            val (reply, used) = try {
                caller.routed(history, if (batchable.isEmpty()) offered else offered + BatchRunner.spec(batchable), track, step,
                    restarted = {}, onText = onText)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return StopRules.modelFailed(e)
            }
            val said = Message(Role.Assistant, reply.parts, Author.Mika)
            history += said
            caller.noteReply(said, used, reply.usage)
            val calls = reply.parts.filterIsInstance<Part.ToolCall>()
            emit(RunEvent.ModelReply(atMs = now(), step = step,
                text = RunEvent.clip(Redactor.text(reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text })),
                tool = calls.firstOrNull()?.name,
                toolArgs = calls.firstOrNull()?.let {
                    if (it.name == DO_STEPS_TOOL) BatchRunner.redactArgs(it.argsJson) else Redactor.args(tools.verb(it.name), it.argsJson, true)
                },
                inputTokens = reply.usage?.inputTokens, outputTokens = reply.usage?.outputTokens,
                cachedTokens = reply.usage?.cachedInputTokens, latencyMs = now() - t0, model = used.name,
                role = if (caller.recordRoles) caller.roleOf(used) else null, acted = calls.isNotEmpty()))
            if (calls.isEmpty()) {
                val answer = reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }.trim()
                if (answer.isEmpty()) return StopRules.noAnswer()
                val r = review.review(screens?.asText(spec.goal) ?: spec.goal, answer, step, ReviewFacts(acted, outward, unreadChange),
                    (screens?.collapse(spec.priorTurns) ?: spec.priorTurns).map { it.userText }, emptyMap()) {}
                return TaskState.Succeeded(answer, verified = r.verified, note = r.note, unconfirmed = r.unconfirmed,
                    reviewed = r.reviewed, sources = r.sources)
            }
            for (call in calls) {
                val exec = if (call.name == DO_STEPS_TOOL) doSteps(call, step, inbox, offered.map { it.name }, batchable)
                    else {
                        // The call acts on the screen it names (phone, web), which later calls then act on.
                        tools.aim(call.name, parseArgs(call.argsJson)).also { tools.release(true) }
                        // Guards, the screen gate and approval apply to it; its result goes on the run's record.
                        execution(executor.run(call, Origin.Model(step)))
                    }
                acted = true
                if (tools.declaredRisk(call.name).let { it != null && it != Risk.Read }) outward = true
                // A change the call made is unread until a later call reads the screen again.
                unreadChange = exec.changed == true
                history += Message(
                    Role.Tool,
                    listOf(Part.ToolResult(call.id, exec.content.toString(), exec.content["ok"] == JsonPrimitive(false))),
                    Author.Mika,
                )
                when (val outcome = exec.outcome) {
                    null -> {}
                    is Outcome.Takeover -> return TaskState.WaitingTakeover(
                        outcome.reason, outcome.message, outcome.item, outcome.amount, outcome.address)
                    is Outcome.Confirm -> return TaskState.WaitingConfirmation(outcome.request)
                    is Outcome.Ask -> return TaskState.WaitingInput(outcome.prompt, outcome.options)
                    is Outcome.Failure -> StopRules.afterAction(outcome, null)?.let { return it }
                }
            }
        }
        return StopRules.stepLimit(spec.maxSteps)
    }

    /** The user's message [raw] as the model is given it: quoted screens as their text, details and images. */
    private suspend fun said(raw: String): Message {
        val r = screens?.render(raw) ?: return Message(Role.User, listOf(Part.Text(raw)), Author.User)
        return Message(Role.User, listOf(Part.Text(r.said)) + r.images + r.details.map { Part.Text(it.second) }, Author.User)
    }

    /** Runs a do_steps call's steps through the action executor; a plan that does not parse comes back for repair. */
    private suspend fun doSteps(call: Part.ToolCall, step: Int, inbox: RunInbox, offered: List<String>, batchable: List<String>): ToolExecution {
        val (steps, refusal) = BatchRunner.parse(call.argsJson, offered.toSet(), batchable)
        if (steps == null) return fail("invalid_argument", refusal)
        BatchRunner.mixedSurface(steps) { tools.index[it]?.capability }?.let { return fail("invalid_argument", it) }
        return BatchRunner(tools, guards, executor, steerWaiting = { inbox.waiting.value > 0 }).run(steps, call.id, step)
    }
}
