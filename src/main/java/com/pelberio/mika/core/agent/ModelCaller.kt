package com.pelberio.mika.core.agent

import com.pelberio.mika.core.action.ConfirmDecision
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.model.StreamingChatModel
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.model.Usage
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.parseArgs
import com.pelberio.mika.core.trace.RunTrace
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Model-call executor: one model call with retries, force compress and overflow recovery.
 * Holds per-model compression state (compressor/compaction state/calibration anchors) and
 * per-task retry back-off.
 */
class ModelCaller(
    private val model: ChatModel,
    private val tools: ToolDispatcher,
    private val router: ModelRouter?,
    private val flags: SpeedFlags,
    private val retry: RetryPolicy,
    private val emit: (RunEvent) -> Unit,
    private val now: () -> Long,
    private val autonomous: Boolean = false,
    private val trace: RunTrace? = null,
) {
    companion object {
        /** Record role labels. */
        const val ROLE_MAIN = "main"
        const val ROLE_LIGHT = "light"
        const val ROLE_LIGHT_REJECTED = "light_rejected"
    }

    /** Time the latest call spent before its final send, retry back-off included (ms). */
    var lastRetryWaitMs: Long = 0; private set
    /** Retry back-off spent in this task (ms). reset clears it. */
    private var taskRetryWaitMs: Long = 0
    /** Per-model compression state + compaction state machine + usage calibration anchor. */
    private val compressors = IdentityHashMap<ChatModel, ContextCompressor>()
    private val compactions = IdentityHashMap<ChatModel, CompactionState>()
    var systemPrompt: String = ""
    /** Assistant replies produced by the Light Model. Calibration anchors apply only to the model they were measured on. */
    private val lightReplies: MutableSet<Message> = java.util.Collections.newSetFromMap(IdentityHashMap())
    private val anchors = IdentityHashMap<Message, Pair<ChatModel, UsageMeter.Anchor>>()
    private val lastOverhead = IdentityHashMap<ChatModel, Int>()

    /**
     * Keyed by identity, so two equal model instances keep separate compressors.
     */
    private fun compressorFor(m: ChatModel) = compressors.getOrPut(m) {
        ContextCompressor(tools.index, structuredCompaction = flags.structuredCompaction, inlineScreen = tools.inlineScreen,
            compactionTriggerTokens = m.capabilities.compactionTriggerTokens)
    }

    /** Reset for a new task. */
    fun reset(prompt: String) {
        systemPrompt = prompt
        compactions.clear(); taskRetryWaitMs = 0
        // Compressors live across tasks but drop their per-task state; compaction state starts
        // fresh.
        compressors.values.forEach { it.forget() }
        lightReplies.clear(); anchors.clear(); lastOverhead.clear()
    }

    /** After a successful model call: tag the Light reply; save a usage calibration anchor for this model. */
    fun noteReply(m: Message, used: ChatModel, usage: Usage?) {
        if (router?.isLight(used) == true) lightReplies.add(m)
        val oh = lastOverhead[used]
        // An anchor needs both provider usage and the overhead sent with that request.
        if (usage != null && oh != null) anchors[m] = used to UsageMeter.Anchor(usage, oh)
    }

    /**
     * An anchor counts only if it was measured on this same model instance.
     */
    private fun requestTokens(messages: List<Message>, using: ChatModel, overhead: Int, scale: Double): Int =
        UsageMeter.of(messages, overhead, scale) { m -> anchors[m]?.takeIf { it.first === using }?.second }

    // ── Light routing ────────────────────────────────────────────

    private fun routing() = flags.lightSteps && router?.active == true

    /** Whether model roles are recorded. */
    val recordRoles get() = flags.lightSteps && router != null
    fun roleOf(m: ChatModel) = if (router?.isLight(m) == true) ROLE_LIGHT else ROLE_MAIN

    /**
     * Routed model call: the Light Model replies first; if the reply asks for no tool, for a tool
     * that needs the Main Model or may be irreversible, or hits an error, the Main Model takes the
     * step over — **no retry** on the Light Model, its reply is discarded. Returns the reply and the
     * model that produced it. [onText] gets the streamed text, or an empty string to reset the
     * display when the Light reply was rejected.
     */
    suspend fun routed(history: List<Message>, specs: List<ToolSpec>, track: StepTrack, step: Int,
                       restarted: (Long) -> Unit, onText: ((String) -> Unit)? = null): Pair<ModelReply, ChatModel> {
        val r = router
        if (r == null || !routing()) return ask(history, specs, step, onText = onText) to model
        val hasImage = history.any { m -> m.parts.any { it is Part.Image } }
        val m0 = r.pick(track.context(step, hasImage))
        // The router picked the Main Model, so the normal retry policy applies.
        if (!r.isLight(m0)) return ask(history, specs, step, onText = onText) to model
        val t0 = now()
        val reply = try {
            // RetryPolicy.NONE: the Light Model gets a single try, and any failure hands the step
            // to the Main Model.
            complete(viewFor(history, m0), specs, m0, RetryPolicy.NONE, step, onText)
        } catch (e: CancellationException) { throw e }
          catch (e: Exception) {
            // Errors that will not go away on their own (auth, quota, missing model, unsupported
            // tools, account limits, 4xx) disable the Light route; transient errors do not.
            if (e is ModelError.Auth || e is ModelError.QuotaExceeded
                || e is ModelError.ModelNotFound || e is ModelError.ModelNotAvailable
                || e is ModelError.ToolsUnsupported || e is ModelError.ChatGptLimitReached
                || e is ModelError.ChatGptNotEligible || e is ModelError.SignInExpired
                || e is ModelError.AccountPlanNotAllowed) r.disable()
            else if (e is ModelError.Server && e.status in 400..499) r.disable()
            // null marks a Light error; the code below treats it as a rejection.
            null
        }
        val call = reply?.parts?.filterIsInstance<Part.ToolCall>()?.firstOrNull()
        // Only the first tool call decides; a reply with no tool call is rejected too.
        if (reply != null && call != null && !needsMain(call)) return reply to m0
        // Step-back: take over with the Main Model as an internal switch.
        r.noteTrouble()
        val text = reply?.parts?.filterIsInstance<Part.Text>()?.joinToString("") { it.text }?.trim().orEmpty()
        val t = now()
        emit(RunEvent.ModelReply(atMs = t, step = step,
            text = RunEvent.clip(Redactor.text(text)),
            tool = call?.name, toolArgs = call?.let { Redactor.args(tools.verb(it.name), it.argsJson, true) },
            inputTokens = reply?.usage?.inputTokens, outputTokens = reply?.usage?.outputTokens,
            cachedTokens = reply?.usage?.cachedInputTokens, latencyMs = now() - t0, model = m0.name,
            role = ROLE_LIGHT_REJECTED))
        // The reason is the rejected tool's name, or light_error / no_tool when there was no call.
        emit(RunEvent.State(atMs = now(), name = "light_to_main", detail = call?.name ?: if (reply == null) "light_error" else "no_tool"))
        onText?.invoke("")                                    // reset the streamed display
        restarted(now())
        return ask(history, specs, step, onText = onText) to model
    }

    /** Whether this Light Model tool call must go to the Main Model: main-only tools, and outside
     *  autonomous mode, calls that may be irreversible. */
    private fun needsMain(call: Part.ToolCall) =
        ModelRouter.mainOnly(call.name, tools.verb(call.name)) ||
            (!autonomous && ConfirmDecision.mayBeIrreversible(tools, call.name, parseArgs(call.argsJson)))

    /** Call one model ([using], the main model by default) with the configured retry policy.
     *  Returns the raw reply; errors propagate to the caller. */
    suspend fun ask(history: List<Message>, specs: List<ToolSpec>, step: Int,
                    using: ChatModel = model, onText: ((String) -> Unit)? = null): ModelReply =
        complete(viewFor(history, using), specs, using, retry, step, onText)

    /** History as the target model sees it: assistant replies from the other side (Light vs. Main)
     *  lose their Thinking parts and tool-call opaque data. */
    private fun viewFor(history: List<Message>, to: ChatModel): List<Message> {
        val light = router?.isLight(to) == true
        // Main target with no Light replies in history: nothing to strip.
        if (!light && lightReplies.isEmpty()) return history
        return history.map { m ->
            if (m.role != Role.Assistant || (m in lightReplies) == light) return@map m
            // Skips the copy when there is nothing to strip.
            if (m.parts.none { it is Part.Thinking || (it is Part.ToolCall && it.opaque != null) }) return@map m
            // The copy is a new instance, so identity-keyed anchors and Light tags saved for the
            // original do not match it.
            m.copy(parts = m.parts.mapNotNull {
                when {
                    it is Part.Thinking -> null
                    it is Part.ToolCall && it.opaque != null -> it.copy(opaque = null)
                    else -> it
                }
            })
        }
    }

    /**
     * One model call through the configured compression chain.
     *  - ContextTooLong: compact through CompactionPolicy and resend; rethrow when it allows no
     *    further compaction.
     *  - Other ModelErrors: wait as RetryPolicy says and emit a model_retry state event; rethrow
     *    when it gives no delay.
     * Compaction state is kept per model. Each successful call calibrates the compressor with
     * the provider's usage.
     */
    private suspend fun complete(history: List<Message>, specs: List<ToolSpec>, using: ChatModel,
                                 policy: RetryPolicy, step: Int,
                                 onText: ((String) -> Unit)? = null): ModelReply {
        lastRetryWaitMs = 0
        val t0 = now()
        val overhead = TokenEstimate.of(systemPrompt) +
            specs.sumOf { TokenEstimate.of(it.name + it.description + it.parametersJsonSchema) }
        val budget = using.capabilities.contextTokens
        val compressor = compressorFor(using)
        // A model with no recorded state starts from a fresh CompactionState.
        var cstate = compactions[using] ?: CompactionState()
        var attempt = 0
        var compactedOverflow = false
        // Set by an overflow compaction; consumed by the next traced send's note.
        var noteOverflow = false
        while (true) {
            // ContextRecovery runs on the current view before measuring it and again on the compressed messages.
            val ensured = ContextRecovery.ensure(history, compressor.current(history, budget))
            val compressed = compressor.compress(history, budget,
                requestTokens(ensured, using, overhead, compressor.scale), cstate.aggressive, overhead,
                maxImages = using.capabilities.maxImages)
            // A rewrite changes the history, so usage anchors taken from earlier sends no longer
            // match what is sent; clearing them makes the next measurement fall back to estimates.
            if (compressed.rewritten) anchors.clear()
            val messages = ContextRecovery.ensure(history, compressed.messages).let {
                // ensure returns the same list when it has nothing to add, so the compressor's
                // estimate is kept; otherwise the estimate is recomputed for the changed list.
                if (it === compressed.messages) compressed
                else compressed.copy(messages = it, estimate = TokenEstimate.of(it))
            }
            // The policy returns the new state and whether a Compressed event should be emitted.
            run { val s = CompactionPolicy.sent(cstate, compressed.foldedSteps); cstate = s.first
                if (s.second) emit(RunEvent.Compressed(atMs = now(), foldedSteps = compressed.foldedSteps)) }
            compactions[using] = cstate
            try {
                // Tell the tools which reads are visible in the final messages.
                if (tools.inlineScreen) tools.visibleObservations = visibleReads(messages.messages)
                // Measured from t0, so it includes compaction and every back-off before this send.
                lastRetryWaitMs = now() - t0
                // The trace wraps only the send; compaction facts go in the note.
                val reply = if (trace == null) completeSend(onText, using, messages, specs)
                else {
                    val note = when {
                        noteOverflow -> "overflow_compaction folded=${compressed.foldedSteps}"
                        // Noted only when the rewrite actually changed what is sent compared with
                        // the recovered view before compression.
                        compressed.rewritten && ensured != messages.messages -> "history_rewritten folded=${compressed.foldedSteps}"
                        else -> null
                    }
                    // Cleared right away, so the overflow note marks only the first send after
                    // that compaction.
                    noteOverflow = false
                    trace.modelCall(step, using, tools::verb, note, messages.messages) {
                        completeSend(onText, using, messages, specs)
                    }
                }
                // Recorded only after a successful send; noteReply needs it to save an anchor, so
                // a model that never answered gets none.
                lastOverhead[using] = overhead
                // Calibrates with local estimate plus overhead against the provider's reported
                // input tokens.
                reply.usage?.let { compressor.calibrate(messages.estimate + overhead, it.inputTokens) }
                return reply
            } catch (ctl: ModelError.ContextTooLong) {
                onText?.invoke("")
                // Overflow does not advance attempt, so compaction never uses up retries;
                // compactedOverflow tells the policy that an overflow compaction already happened
                // in this call.
                val o = CompactionPolicy.overflow(cstate, compactedOverflow) {
                    compressor.overflow(history, budget, overhead) }
                cstate = o.first; compactions[using] = cstate
                if (!o.second) throw ctl
                // The overflow compaction rewrote history, so existing anchors are dropped, as for
                // any rewrite.
                anchors.clear(); compactedOverflow = true; noteOverflow = true
            } catch (e: ModelError) {
                onText?.invoke("")                            // reset the failed attempt's display
                // A null delay means the policy gives up and the error goes to the caller. Passing
                // taskRetryWaitMs lets the policy take into account back-off already spent in this
                // task.
                val wait = policy.delayFor(e, attempt, taskRetryWaitMs) ?: throw e
                attempt++; taskRetryWaitMs += wait
                emit(RunEvent.State(atMs = now(), name = "model_retry",
                    detail = "${roleOf(using)} ${RetryPolicy.label(e)} #$attempt ${wait}ms"))
                delay(wait)
            }
        }
    }

    /** Send once: streaming when [onText] is set and the model streams; otherwise the full reply
     *  text is passed to [onText] at once. No retry here — errors go back to complete(). */
    private suspend fun completeSend(onText: ((String) -> Unit)?, model: ChatModel,
                                     compressed: Compressed, specs: List<ToolSpec>): ModelReply = when {
        onText == null -> model.complete(systemPrompt, compressed.messages, specs)
        model is StreamingChatModel -> model.completeStreaming(systemPrompt, compressed.messages, specs, onText)
        else -> model.complete(systemPrompt, compressed.messages, specs).also { reply ->
            val t = reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
            // An empty string means "reset the display" to callers, so an empty reply passes
            // nothing.
            if (t.isNotEmpty()) onText(t)
        }
    }

}
