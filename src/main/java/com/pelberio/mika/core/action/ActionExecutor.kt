package com.pelberio.mika.core.action

import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.capability.Paced
import com.pelberio.mika.core.gate.ConfirmationGate
import com.pelberio.mika.core.gate.Irreversible
import com.pelberio.mika.core.guard.DIAGNOSTIC_VERBS
import com.pelberio.mika.core.guard.GuardScope
import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.guard.OffScreenGuard
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.guard.PAGE_READ_VERBS
import com.pelberio.mika.core.guard.elementsHash
import com.pelberio.mika.core.guard.resultFingerprint
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.replay.Anchors
import com.pelberio.mika.core.replay.effectiveWrite
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.run.waitOrSteer
import com.pelberio.mika.core.tool.ActionPass
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.SubActions
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.failCode
import com.pelberio.mika.core.tool.parseArgs
import com.pelberio.mika.core.uistate.Described
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.interfaces

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runs one model tool call through, in this order:
 *
 * 1. App access and, for a declared tool, target resolution.
 * 2. Guards in:      [OperationGuards.beforeAction]; a stop refuses, and under
 *    [OriginPolicy.stopOnGuardWarning] so does any warning.
 * 3. Gate:           `writesScreen` calls wait on [gate], except under [OriginPolicy.gatedByCaller].
 * 4. Approve:        [ConfirmDecision.judge]; a required, mismatched or denied confirmation refuses.
 * 5. Pacing:         an outward site waits out its pacing, and an on-screen write its settling.
 * 6. Execute:        [ToolDispatcher.execute], with the ledger marked around it, under
 *    [OriginPolicy.actionCapMs] when set.
 * 7. Guards out, the [FollowUp] presentation, and the result record via [ActionRecorder.result].
 *
 * Any grant issued while aiming the call is released once it finishes ([ToolDispatcher.release]).
 */
class ActionExecutor(
    private val tools: ToolDispatcher,
    private val guards: OperationGuards,
    confirmations: ConfirmationGate?,
    private val gate: suspend () -> Unit,
    val recorder: ActionRecorder,
    private val offScreen: OffScreenGuard? = null,
    approvals: ApprovalSettings = ApprovalSettings.ASK,
    provenance: RunProvenance = RunProvenance(),
    selfPackage: String? = null,
    autonomous: Boolean = false,
    private val pacing: OutwardPacing = OutwardPacing.off,
) {
    private val decision = ConfirmDecision(
        tools = tools,
        confirmations = confirmations,
        approvals = approvals,
        recorder = recorder,
        provenance = provenance,
        autonomous = autonomous,
        selfPackage = selfPackage,
    )

    /** Shared across every action this executor runs. */
    private val pass = ActionPass()

    /** Whether an approval path is wired. */
    val confirms: Boolean = confirmations != null

    /** The off-screen guard's stop, when it raised one. */
    val offScreenStop: GuardVerdict? get() = offScreen?.stop

    /** Runs one tool call for the given origin. */
    suspend fun run(call: Part.ToolCall, origin: Origin, followUp: FollowUp = FollowUp.NONE): ActionOutcome =
        run(call, origin, followUp, null)

    // [reads], when given, is a page-read accounting shared with other actions; null keeps the
    // per-step default.
    internal suspend fun run(
        call: Part.ToolCall,
        origin: Origin,
        followUp: FollowUp,
        reads: GuardScope?,
    ): ActionOutcome {
        val args = parseArgs(call.argsJson)
        val offScreen = tools.offScreen(call.name)
        val verb = tools.verb(call.name)
        // A call flagged by misaimed is never aimed. It skips target resolution, guards, the gate
        // and approval, and goes straight to ran with writing false. Nothing needs releasing
        // because aim did not run.
        if (tools.misaimed(call.name, args) != null) return ran(
            Step(call, args, origin, emptyList(), false, offScreen, verb, null, followUp, reads),
        )
        tools.aim(call.name, args)
        try {
            return aimed(call, origin, followUp, reads, args, offScreen, verb)
        } catch (denied: AppAccessDenied) {
            // An app-access denial comes back as a refusal rather than a crash.
            val refusal = buildJsonObject {
                put("ok", false)
                put("error", denied.code)
                put("message", denied.message)
                put("retryable", false)
                denied.packageName?.let { put("package", it) }
            }
            // Here only the follow-up notice depends on recordsRefusal. The result record is
            // written either way, with zero duration.
            if (origin.policy.recordsRefusal) {
                followUp.refused(refusal)
            }
            recorder.result(
                origin.step,
                call.name,
                verb,
                refusal,
                refusal,
                changed = null,
                frameId = null,
                durationMs = 0,
                source = origin.policy.source,
                id = call.id,
            )
            // The guards may not have run yet, so no verdicts are carried.
            return ActionOutcome.Refused(denied.code, refusal, emptyList())
        } finally {
            // This runs for every aimed call, whether it ran, was refused or threw.
            tools.release(false)
        }
    }

    // Resolves the target, runs the guards and the approval, paces, then runs the action.
    private suspend fun aimed(
        given: Part.ToolCall,
        origin: Origin,
        followUp: FollowUp,
        reads: GuardScope?,
        givenArgs: JsonObject,
        offScreen: Boolean,
        verb: Verb?,
    ): ActionOutcome {
        var call = given
        var args = givenArgs
        // App access is checked, then a declared tool's target is resolved before any guard or
        // approval sees the arguments.
        tools.interfaces.checkAppAccess(tools.declared(call.name))
        var preOutcome: JsonObject? = null
        // The rewritten call carries the resolved arguments, so guards, approval, execution and
        // the record all see the same JSON.
        when (val resolved = tools.interfaces.described(tools.declared(call.name), args)) {
            null -> Unit
            is Described.Resolved -> {
                args = resolved.args
                call = call.copy(argsJson = resolved.args.toString())
                preOutcome = resolved.note
            }
            // A declared tool whose target cannot be identified is not sent blind; the failure
            // feeds back like any other terminal action failure.
            is Described.Failed -> return ran(
                Step(call, args, origin, emptyList(), false, offScreen, verb, null, followUp, reads, resolved.result),
            )
        }
        val policy = origin.policy

        // The shared accounting applies only to page-read verbs; other verbs fall back to the
        // guards' default scope.
        val guardScope = if (reads != null && verb in PAGE_READ_VERBS) reads else null
        val before = when {
            // Off-screen calls get no pre-action verdicts.
            offScreen -> emptyList()
            guardScope != null -> guards.beforeAction(call.name, args, verb in DIAGNOSTIC_VERBS, guardScope)
            else -> guards.beforeAction(call.name, args, verb in DIAGNOSTIC_VERBS)
        }
        // This reads the guards' own stop, not only this call's verdicts, so any stop the guards
        // hold at this point refuses the call, whichever action raised it.
        if (guards.stop != null) return refuse("guard_stopped", origin, before)
        if (policy.stopOnGuardWarning && before.isNotEmpty()) return refuse("guard_warning", origin, before)

        // A screen-writing action takes the hand; callers that gated their whole run already hold it.
        val writes = tools.writesScreen(call.name)
        // The gate is taken before judge, so judging a screen write happens only after the gate
        // has returned.
        if (writes && !policy.gatedByCaller) gate()
        val decision = this.decision.judge(call.name, args, origin)

        when (decision) {
            is Decision.Required -> return blocked(call, args, origin, before, decision.hit, reason = null, followUp)
            is Decision.Mismatch ->
                return blocked(call, args, origin, before, decision.hit, decision.reason, followUp)
            is Decision.Denied -> return approvalUnavailable(call, args, origin, before, decision.hit, followUp)
            // Like the guard refusals, this one writes neither a follow-up notice nor a result
            // record.
            Decision.Unresolved -> return refuse("target_unresolved", origin, before)
            Decision.OwnApp -> return ownApp(call, args, origin, before, followUp)
            else -> Unit // a traced decision's detail goes on the step below
        }

        // An outward site waits out its pacing first; a new user message cuts the wait short and
        // the action is skipped.
        val outward = this.decision.outwardSite
        // A negative wait, meaning the site is already due, clamps to zero. A waitBefore of -300
        // gives 0 and no delay.
        val pacingMs =
            if (outward != null) maxOf(pacing.waitBefore(outward, recorder.now()), 0L) else 0L
        if (pacingMs > 0L) {
            // A null from waitOrSteer means a new message cut the wait short.
            val slept = waitOrSteer { delay(pacingMs) }
            if (slept == null) {
                return ran(Step(call, args, origin, before, false, offScreen, verb, null,
                    followUp, reads, failCode("skipped_for_new_message")))
            }
        }
        // Only an on-screen write of a non-composite tool is paced before it runs.
        val paced = writes && !offScreen && !tools.composite(call.name)
        // Both waits add up in pacedMs. For example, 1200 ms of outward pacing plus a ceiling wait
        // of 300 ms adds 1500 ms to the result's waitMs.
        val paceCeiling =
            if (paced) tools.beforeWrite(call.name, outward != null) else Paced.NONE
        paceCeiling.stop?.let { stop ->
            return ran(
                Step(call, args, origin, before, false, offScreen, verb, null, followUp,
                    reads, stop, pacedMs = pacingMs + paceCeiling.waitMs),
            )
        }
        // These are counted before execution, so a write that fails, times out or has its result
        // dropped by the follow-up still counts; an approval is spent by the call it let through, write or not.
        if (writes) guards.noteAction()
        this.decision.noteWrite(call.name)
        val step = Step(call, args, origin, before, writes, offScreen, verb,
            (decision as? Decision.Traced)?.detail, followUp, reads,
            note = preOutcome, pacedMs = pacingMs + paceCeiling.waitMs,
            idleScrolls = paceCeiling.idleScrolls, outward = outward != null)
        // The outward scope is open only across the execution.
        if (outward != null) tools.outwardStart(outward)
        var attested = false
        try {
            // With a cap set, the whole of ran is shielded from the caller's cancellation, so
            // cancelling the caller cannot abandon an action between its execution and its record.
            // The cap itself still applies inside execute through withTimeoutOrNull.
            val outcome = if (policy.actionCapMs == null) ran(step) else withContext(NonCancellable) {
                ran(step)
            }
            // The settling hook runs only for an action that ran, not for one whose result was
            // dropped.
            if (paced && outcome is ActionOutcome.Ran) tools.afterWrite(call.name, outcome.exec.content)
            // Only a reported success advances the outward clock.
            if (outward != null && outcome is ActionOutcome.Ran && outcome.exec.content["ok"] != JsonPrimitive(false)) {
                attested = true
                pacing.noteDone(outward, recorder.now())
            }
            return outcome
        } finally {
            // This runs on every exit, including a throw. attested stays false unless a reported
            // success was seen.
            if (outward != null) tools.outwardEnd(outward, attested)
        }
    }

    private class Step(
        val call: Part.ToolCall,
        val args: JsonObject,
        val origin: Origin,
        val before: List<GuardVerdict>,
        val writing: Boolean,
        val offScreen: Boolean,
        val verb: Verb?,
        val traced: String?, // a gate detail left unresolved; recorded after the result
        val followUp: FollowUp,
        val reads: GuardScope?, // a shared page-read accounting; null for a single step
        val preset: ToolExecution? = null, // an outcome decided before execution; recorded like one
        val note: JsonObject? = null, // folded into the result content
        val pacedMs: Long = 0, // pacing waits, added to the result's wait time
        val idleScrolls: Int = 0, // noted on the result record when positive
        val outward: Boolean = false, // an outward-site transmission
    )

    private suspend fun ran(s: Step): ActionOutcome {
        val call = s.call
        val policy = s.origin.policy
        val step = s.origin.step

        // A composite tool runs its sub-actions back through this executor as a script; their
        // verdicts join this action's.
        val subVerdicts = mutableListOf<GuardVerdict>()
        /**
         * Each sub-action re-enters run as a script origin with no follow-up, so it passes through
         * aiming, guards and approval on its own.
         */
        val subActions = if (tools.composite(call.name)) {
            val scope = Origin.Script(step)
            // Under isolated reads the sub-actions share one page-read accounting.
            val reads = if (scope.policy.isolatedReads) GuardScope(false) else null
            object : SubActions {
                override suspend fun run(call: Part.ToolCall): ToolExecution {
                    val outcome = this@ActionExecutor.run(call, scope, FollowUp.NONE, reads)
                    subVerdicts += outcome.before
                    if (outcome is ActionOutcome.Ran) subVerdicts += outcome.after
                    return execution(outcome)
                }
            }
        } else {
            null
        }

        val preAt = recorder.now()
        /**
         * A tool declared Read never counts as writing. Otherwise an off-screen call always does,
         * and an on-screen one only when its verb changes state.
         */
        val writes = tools.declaredRisk(call.name) != Risk.Read && (s.offScreen || ClassifiedRisk.changesState(s.verb))
        val mark = tools.ledgerMark()
        /**
         * A preset outcome wins, then an exhausted off-screen guard's result. The tool executes
         * only when neither is present.
         */
        val raw = s.preset
            ?: offScreen?.exhausted(call.name)?.let { ToolExecution(it) }
            ?: execute(s, subActions)
        /**
         * Keys in the note override same-named keys in the raw content.
         */
        val given = s.note?.let { raw.with(content = JsonObject(raw.content + it)) } ?: raw
        val timed = if (s.pacedMs > 0) given.with(waitMs = given.waitMs + s.pacedMs) else given
        val settled = if (s.idleScrolls > 0) timed.with(record = JsonObject(
            timed.record + ("idleScrolls" to JsonPrimitive(s.idleScrolls)))) else timed
        // A failure that reports no change does not count as a change.
        val failedInert = settled.content["ok"] == JsonPrimitive(false) && settled.changed != true
        /**
         * A preset outcome never ran the tool, so it never marks the ledger, even for a writing
         * tool.
         */
        if (writes && s.preset == null && !failedInert) recorder.noteChange(mark)
        val durationMs = recorder.now() - preAt
        // A follow-up that drops the result cancels the action without a result record.
        val fed = s.followUp.resolve(settled) ?: return ActionOutcome.Cancelled(s.before)

        /**
         * This second access check runs after the tool has executed; a denial thrown here
         * propagates as AppAccessDenied once the action has already run, and no result record for
         * this execution is written.
         */
        tools.interfaces.checkAppAccess(tools.declared(call.name), true)
        val after = buildList {
            addAll(subVerdicts)
            if (s.offScreen) {
                offScreen?.result(call.name, s.args, fed.content)?.let { addAll(it) }
            } else {
                addAll(guards.result(call.name, fed.content))
            }
            // A declared effect adds its own verdicts, except off screen.
            val effect = (fed.content["effect"] as? JsonObject)?.takeUnless { s.offScreen }
            val effectKind = (effect?.get("kind") as? JsonPrimitive)?.content
            if (effect != null && effectKind != null) {
                addAll(
                    guards.effect(
                        effectKind,
                        ((effect["treeBlind"] as? JsonPrimitive)?.booleanOrNull == true),
                    ),
                )
            }
            // Elements handed back by the execution take precedence over an "elements" array in
            // the content.
            val snap = fed.screenElements ?: fed.content["elements"] as? JsonArray
            val before = guards.progressVersion
            elementsHash(snap)?.let { addAll(guards.frame("$step:${call.id}", it)) }
            // removeAll sweeps the whole list built so far. A frame that advanced progress
            // therefore also drops no_progress verdicts that came from sub-actions or from the
            // result checks.
            if (guards.progressVersion != before) removeAll { it.code == "no_progress" }
            // Off-screen results neither count as page reads nor mark a page change.
            if (!s.offScreen) {
                if (s.verb in PAGE_READ_VERBS) {
                    // A page read is keyed by the hash of the page it returned, or else by the
                    // result's fingerprint.
                    val ph = elementsHash(snap) ?: resultFingerprint(fed.content)
                    val pv = guards.progressVersion
                    val pre = s.reads
                    addAll(
                        if (pre != null) guards.read(call.name, guards.firstSeen(ph, pre), pre, ph)
                        else guards.read(call.name, guards.firstSeen(ph), hash = ph),
                    )
                    if (guards.progressVersion != pv) removeAll { it.code == "no_progress" }
                } else if (s.writing && fed.changed != false && fed.content["ok"] == JsonPrimitive(true)) {
                    guards.pageChanged()
                }
            }
        }

        val (exec, presented) = s.followUp.present(fed, s.before + after)

        // A frame crosses to the caller under [Frames.Caller] (never beside a past-screens or
        // off-screen result) or lands on the run's record under [Frames.WhenChanged] (only when
        // the screen did not report itself unchanged); [Frames.None] carries the text on its own.
        val frame = exec.image ?: exec.frame
        val handedToCaller =
            policy.frames == Frames.Caller && s.verb != Verb.ViewPastScreens && !s.offScreen && frame != null

        val frameId = when (policy.frames) {
            Frames.Caller -> if (handedToCaller) recorder.nextShot() else null
            // A frame is saved unless the result reports changed false; a null changed still
            // saves.
            Frames.WhenChanged -> frame?.takeIf { exec.changed != false }?.let { recorder.saveFrame(it) }
            Frames.None -> null
        }
        recorder.result(
            step,
            call.name,
            s.verb,
            presented,
            exec.record,
            exec.changed,
            frameId,
            durationMs,
            policy.source,
            call.id,
            exec.waitMs,
        )
        ActivityRecord.of(tools, call.name, s.args, exec, step, policy.source, call.id, recorder.now(), s.outward)
            ?.also(recorder::event)
        // What the call observed goes on the run's record too (history_read, the request's source page, learning).
        recorder.observed(tools.ledger, mark)

        // A saved frame is indexed on the record as a media item.
        if (policy.frames == Frames.WhenChanged && frameId != null) {
            recorder.event(RunEvent.Media(recorder.now(), frameId, step, RunEvent.placeLabel(exec.place)))
        }
        // Under route targets, the action's target is recorded and a write's post-action
        // snapshot comes back with the outcome.
        val checkpoint =
            if (policy.routeTargets) routeTarget(call, s.verb, s.origin, exec) else null

        // A gate detail that could not be settled is recorded as a state event.
        s.traced?.let { recorder.event(RunEvent.State(recorder.now(), "gate_unresolved", "${call.name} $it")) }

        /**
         * The frame and its id reach the caller only when handed over. A WhenChanged frame stays
         * on the record only.
         */
        return ActionOutcome.Ran(
            exec,
            s.before,
            after,
            presented,
            durationMs,
            frameId.takeIf { handedToCaller },
            frame.takeIf { handedToCaller },
            checkpoint,
        )
    }

    // Runs the call, under [OriginPolicy.actionCapMs] when the policy sets one; an action that
    // overruns the cap comes back as an "action_timeout" failure.
    private suspend fun execute(s: Step, subActions: SubActions?): ToolExecution {
        // An off-screen call, when an off-screen guard is present, executes as capTimeout returns
        // it rather than as given.
        val held = if (s.offScreen && offScreen != null) offScreen.capTimeout(s.call, s.args) else s.call
        val cap = s.origin.policy.actionCapMs ?: return tools.execute(held, pass, s.origin.step, subActions)
        val raced = withTimeoutOrNull(cap) { tools.execute(held, pass, s.origin.step, subActions) }
        if (raced != null) return raced
        // cap / 1000 is integer division: a 2500 ms cap reads as "2 s", and any cap under 1000 ms
        // reads as "0 s".
        return ToolExecution(
            buildJsonObject {
                put("ok", false)
                put("error", "action_timeout")
                put(
                    "message",
                    "the action did not finish within ${cap / 1000} s; read the screen before " +
                        "going on",
                )
            },
        )
    }

    // Records where a routable action landed. For an effective write the screen is peeked after
    // the action and that snapshot is returned; without a known target only a write is recorded,
    // as unobserved.
    private suspend fun routeTarget(
        call: Part.ToolCall,
        verb: Verb?,
        origin: Origin,
        exec: ToolExecution,
    ): ScreenSnapshot? {
        if (!tools.captureTargets) return null
        val pay = tools.index[call.name]
        if (pay?.let { it.routable } != true) return null
        // Fields stay protected unless the result marks them as not secret.
        val protectField =
            (exec.content["secret"] as? JsonPrimitive)?.booleanOrNull != false
        val args = Redactor.args(verb, call.argsJson, protectField)
        val wroteScreen = effectiveWrite(verb, exec.content)
        val source = origin.policy.source
        val blind = Anchors(null, emptyList())
        val idx = tools.interfaces
        val state = idx.lastActionTarget()
        // Without a known target, a non-writing call leaves no target event.
        if (state == null) {
            if (wroteScreen) recorder.event(
                RunEvent.ActionTarget(
                    recorder.now(),
                    origin.step,
                    call.name,
                    args,
                    null,
                    blind,
                    blind,
                    true,
                    call.id,
                    source = source,
                    unobserved = true,
                ),
            )
            return null
        }
        // The screen is peeked only after an effective write. Otherwise the after anchors are
        // blind and null is returned.
        val checkpoint = if (wroteScreen) idx.peek() else null
        val after = checkpoint?.let { idx.anchorsAfter(it) } ?: blind
        recorder.event(
            RunEvent.ActionTarget(
                recorder.now(),
                origin.step,
                call.name,
                args,
                state.first,
                state.second,
                after,
                wroteScreen,
                call.id,
                idx.lastActionProtected(),
                source,
            ),
        )
        return checkpoint
    }

    // ── Refusals, their content built by [Refusals.content] from the origin's policy.

    // A plain refusal, not recorded as a result.
    private fun refuse(code: String, origin: Origin, before: List<GuardVerdict>) =
        ActionOutcome.Refused(code, Refusals.content(code, origin.policy.refusals, before, null, null), before)

    private fun ownApp(
        call: Part.ToolCall,
        args: JsonObject,
        origin: Origin,
        before: List<GuardVerdict>,
        followUp: FollowUp,
    ): ActionOutcome {
        val content = Refusals.content("own_app", origin.policy.refusals, before, null, null)
        if (origin.policy.recordsRefusal) {
            followUp.refused(content)
            recorder.result(
                origin.step,
                call.name,
                tools.verb(call.name),
                content,
                tools.portRecord(call.name, args),
                changed = null,
                frameId = null,
                durationMs = 0,
                source = origin.policy.source,
                id = call.id,
            )
        }
        return ActionOutcome.Refused("own_app", content, before)
    }

    private fun approvalUnavailable(
        call: Part.ToolCall,
        args: JsonObject,
        origin: Origin,
        before: List<GuardVerdict>,
        hit: Irreversible,
        followUp: FollowUp,
    ): ActionOutcome {
        val content = Refusals.content("approval_unavailable", origin.policy.refusals, before, hit, null)
        if (origin.policy.recordsRefusal) {
            followUp.refused(content)
            recorder.result(
                origin.step,
                call.name,
                tools.verb(call.name),
                content,
                tools.portRecord(call.name, args),
                changed = null,
                frameId = null,
                durationMs = 0,
                source = origin.policy.source,
                id = call.id,
            )
        }
        return ActionOutcome.Refused("approval_unavailable", content, before, hit)
    }

    private fun blocked(
        call: Part.ToolCall,
        args: JsonObject,
        origin: Origin,
        before: List<GuardVerdict>,
        hit: Irreversible,
        reason: String?,
        followUp: FollowUp,
    ): ActionOutcome {
        // The confirmation is logged whatever recordsRefusal says; only the follow-up notice and
        // the result record depend on it.
        recorder.confirmation(hit, if (reason != null) "mismatch" else "required")
        val code = if (reason != null) "confirmation_mismatch" else "confirmation_required"
        val content = Refusals.content(code, origin.policy.refusals, before, hit, reason)
        if (origin.policy.recordsRefusal) {
            followUp.refused(content)
            recorder.result(
                origin.step,
                call.name,
                tools.verb(call.name),
                content,
                tools.portRecord(call.name, args),
                changed = null,
                frameId = null,
                durationMs = 0,
                source = origin.policy.source,
                id = call.id,
            )
        }
        return ActionOutcome.Refused(code, content, before, hit)
    }
}
