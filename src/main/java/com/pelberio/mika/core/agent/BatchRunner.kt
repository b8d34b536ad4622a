/*
 * Turns a do_steps call into a sequence of tool calls and one combined result. The companion's
 * parse checks the raw arguments and builds BatchStep values, each with an optional Until
 * condition; spec publishes the matching JSON schema, and redactArgs masks typed text for the run
 * record. run sends each step through the ActionExecutor, waits on the step's condition, and
 * builds one JSON entry per step. It stops at the first step that was refused, failed, left an
 * unreadable screen or was cut short by the user, and finish turns what was gathered into a single
 * ToolExecution. The verdicts, waitedMs and advice fields build up across every step and every run
 * call on the same instance.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.action.ActionExecutor
import com.pelberio.mika.core.action.ActionOutcome
import com.pelberio.mika.core.action.Origin
import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Until
import com.pelberio.mika.core.tool.UntilOutcome
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/**
 * The name under which spec registers the batch tool; spec writes the same string out itself.
 */
internal const val DO_STEPS_TOOL = "do_steps"

// Bounds and field names for do_steps plans.
private const val MIN_STEPS = 1
private const val MAX_STEPS = 20
private const val EXPECT = "expect"
private const val EXPECT_GONE = "expect_gone"
private const val EXPECT_APP = "expect_app"
private const val WAIT_STABLE = "wait_stable"
private const val TIMEOUT_S = "timeout_s"
private const val SETTLE_MS = 1500L
private const val EXPECT_MAX = 200

/** Whether [code] is an app-access denial. */
internal fun appAccessDenied(code: String): Boolean = AppAccessDenied.isAppAccessCode(code)

/**
 * parse refuses any step key outside this set, so a step carrying {"tool":…, "delay":1} is
 * rejected with "steps[n].delay: unknown field".
 */
internal val STEP_FIELDS = setOf(
    "tool", "args", EXPECT, EXPECT_GONE, EXPECT_APP, WAIT_STABLE, TIMEOUT_S,
)

/** The `kind` of [c]'s `effect` object, if present. */
internal fun effectKind(c: JsonObject): String? =
    c["effect"]?.let { it as? JsonObject }?.get("kind")?.let { it as? JsonPrimitive }?.contentOrNull

/**
 * Runs the steps of a `do_steps` call in order.
 *
 * The batch stops at the first step that did not run or did not pass its check,
 * says which step it was and why, and returns. Each step may carry a condition of
 * its own (expect / expect_gone / expect_app / wait_stable) that is waited for
 * before the next step runs.
 *
 * The result reports `completed` (how many steps were done), `total`, an entry per
 * step, and the last screen seen as `screen`.
 */
internal class BatchRunner(
    private val tools: ToolDispatcher,
    private val guards: OperationGuards,
    private val executor: ActionExecutor,
    private val noteVerdicts:
        (step: BatchStep, exec: ToolExecution?, verdicts: List<GuardVerdict>) -> String? = { _, _, _ -> null },
    private val steerWaiting: () -> Boolean = { false },
) {
    /** Every guard verdict seen while the batch ran. */
    val verdicts = mutableListOf<GuardVerdict>()

    /** Time spent waiting inside the batch. */
    var waitedMs = 0L
        // Only run adds to this: each executed step's exec.waitMs plus any condition wait. Nothing
        // in the class resets it, so a runner that is reused keeps counting.
        private set

    /** The newest advice the noteVerdicts hook returned mid-batch. */
    private var advice: String? = null

    // Every return goes through finish. Steps that passed go into results, and the step that
    // halted the batch becomes a Stop. completed is the Stop's index, so a step that ran but
    // failed its check is not counted as completed.
    suspend fun run(steps: List<BatchStep>, callId: String, step: Int = 0): ToolExecution {
        val results = mutableListOf<JsonElement>()
        val obs = mutableListOf<Observation>()
        var last: ToolExecution? = null
        var stop: Stop? = null

        for ((i, s) in steps.withIndex()) {
            // No check is made before the first step, so a batch always tries at least one step.
            // With 4 steps and a message pending before i=2, steps 3-4 are reported as skipped and
            // completed is 2.
            if (i > 0 && steerWaiting()) {
                stop = skipFrom(steps, i)
                break
            }
            // Gives the previous step's screen 1500 ms to settle before the next step acts on it.
            // The first step runs at once.
            if (i > 0) tools.settle(1500L)

            // Each sub-call gets a 1-based id under the batch's call id: call "c7" runs its first
            // step as "c7.1". Origin.Batch carries the agent step the batch belongs to.
            val outcome = executor.run(
                Part.ToolCall("$callId.${i + 1}", s.tool, s.argsJson), Origin.Batch(step))
            val before = outcome.before
            // The pre-action verdicts are recorded before the outcome is known, so a step that
            // guards refuse still shows up in verdicts and reaches the hook, with a null exec.
            note(s, null, before)
            val ran = when (outcome) {
                is ActionOutcome.Ran -> outcome
                is ActionOutcome.Refused -> {
                    // The guard match that refused the step, if any. Its action name and matched
                    // text go into the Stop's extra, and finish copies them into a
                    // confirmation_required result.
                    val hit = outcome.hit
                    // A refused app launch carries its own explanation, passed on
                    // only when that text is actually there.
                    val refusedMessage = (outcome.content["message"] as? JsonPrimitive)
                        ?.contentOrNull
                        ?.takeIf { appAccessDenied(outcome.code) }
                    // A refusal returns at once: results hold only steps 0..i-1, so completed
                    // equals i and the step's own entry reports executed false.
                    return finish(steps, results,
                        if (hit == null) notRun(i, s, before, outcome.code, message = refusedMessage)
                        else notRun(i, s, before, outcome.code,
                            extra = buildJsonObject {
                                put("action", hit.action.name); put("matched", hit.matched)
                            }, message = refusedMessage),
                        last, callId, step, obs)
                }
                is ActionOutcome.Cancelled -> {
                    // A cancelled step is reported as not run, under the reason "cancelled".
                    stop = notRun(i, s, before, "cancelled")
                    return finish(steps, results, stop, last, callId, step, obs)
                }
            }
            // From here the step ran and its ToolExecution is in hand.
            val exec = ran.exec
            // A superseded step ran nothing; the whole rest of the batch,
            // this step included, is reported as skipped.
            if (exec.content["error"] == JsonPrimitive(NEW_MESSAGE)) {
                // The superseded step's wait time still counts, but its observations are not
                // collected and it does not become last, so the reported screen stays that of the
                // step before.
                waitedMs += exec.waitMs
                stop = skipFrom(steps, i)
                return finish(steps, results, stop, last, callId, step, obs)
            }
            // Observations from every step that actually ran go into the final result, not only
            // those from the last step.
            obs += exec.observations
            waitedMs += exec.waitMs
            val after = ran.after
            note(s, exec, after)
            // The verdicts from before and after the action are listed together under this step's
            // "guard" key.
            val verdicts = before + after
            last = exec
            val content = exec.content
            val screen = content["screen"] as? JsonObject

            // The first matching case wins. A step whose ok is anything but literal true reports
            // its own error text (or "failed") even if it also switched apps. An ok step that
            // switched apps, opened something elsewhere or hit a limit still stops the batch.
            val failure: String? = when {
                content["ok"] != JsonPrimitive(true) ->
                    (content["error"] as? JsonPrimitive)?.contentOrNull ?: "failed"
                // The action was delivered but the screen did not change as expected.
                content["verification"] == JsonPrimitive("mismatch") ->
                    "action_not_applied"
                // Any app_switched key, whatever its value, counts as a failure here.
                content["app_switched"] != null -> "app_switched"
                // The step opened another surface (a browser link, a chooser).
                content["opened"] != null -> "opened_elsewhere"
                content["limitReached"] != null -> "limit_reached"
                else -> null
            }
            // A screen that could not be read properly needs a look before the
            // next step builds on it; the last step needs no such check.
            val reviewable = i < steps.lastIndex && screen != null && (
                screen["imageReason"] != null ||
                    screen["protected"] == JsonPrimitive(true) ||
                    screen["readable"] == JsonPrimitive(false) ||
                    screen["note"] != null)
            // A failed step is not waited on; on a screen needing review only a
            // wait for appearing text is kept.
            val wait = s.until?.takeIf {
                // A failed step's condition is dropped. On a reviewable screen only a condition
                // with expect text survives, so a step with only expect_gone or wait_stable gets
                // no wait and goes straight to screen_needs_review.
                failure == null && (!reviewable || it.appears != null)
            }
            // Uses the recorder's clock and the steer check, so a user message can end the wait
            // early with stopped "new_message".
            val waited: UntilOutcome? = wait?.let { tools.waitUntil(it, executor.recorder::now, steerWaiting) }
            if (waited != null) waitedMs += waited.waitedMs
            // A failure always wins over anything the wait reports.
            val stopReason: String? = failure ?: when {
                // A timeout becomes "expectation_unmet". Any other stop reason except new_message
                // is passed on as it is.
                waited != null && !waited.met -> when (waited.stopped) {
                    "timeout" -> "expectation_unmet"
                    // The user spoke while this step waited; the batch goes on
                    // and the next round skips what is left.
                    "new_message" -> null
                    else -> waited.stopped
                }
                // A questionable screen passes only when its expect text showed up in time. With
                // no wait, or an unmet one, the batch stops so the screen can be looked at.
                reviewable && (waited == null || !waited.met) -> "screen_needs_review"
                else -> null
            }

            // The entry this step contributes to the "steps" array, whether it passed or became
            // the stop entry.
            val resultStep = buildJsonObject {
                put("tool", s.tool)
                // ok means this step will not halt the batch, not just that the tool call
                // succeeded.
                put("ok", stopReason == null)
                exec.changed?.let { put("changed", it) }
                effectKind(content)?.let { put("effect", it) }
                (content["verification"] as? JsonPrimitive)?.let { put("verification", it) }
                if (stopReason != null) put("error", stopReason)
                // A wait that was not met repeats the condition it waited for.
                if (waited != null && !waited.met) {
                    // untilFields gives the timeout back in seconds: a default 8000 ms wait is
                    // reported as timeout_s 8.0.
                    s.until?.let { u -> untilFields(u).forEach { (k, v) -> put(k, v) } }
                }
                // waited_ms is the wait alone; settle time and the tool's own waitMs are not part
                // of it.
                waited?.let {
                    put("wait", buildJsonObject {
                        put("met", it.met); it.stopped?.let { s -> put("stopped", s) }
                        put("waited_ms", it.waitedMs) })
                }
                (content["app_switched"] as? JsonPrimitive)?.let { put("app_switched", it) }
                (content["opened"] as? JsonObject)?.let {
                    // A hint is copied only alongside opened or limitReached, never on its own.
                    put("opened", it)
                    (content["hint"] as? JsonPrimitive)?.let { h -> put("hint", h) }
                }
                (content["chooser"] as? JsonObject)?.let { put("chooser", it) }
                (content["limitReached"] as? JsonPrimitive)?.let {
                    put("limitReached", it)
                    (content["hint"] as? JsonPrimitive)?.let { h -> put("hint", h) }
                }
                // The guard key is left out when no verdicts came up, so entries stay short.
                if (verdicts.isNotEmpty()) {
                    put("guard", JsonArray(verdicts.map { v -> v.toJson() }))
                }
            }
            // The executed stop entry is not added to results. finish appends it after them, so it
            // is still listed, with executed true.
            if (stopReason != null) {
                stop = Stop(index = i, reason = stopReason,
                    entry = JsonObject(resultStep + ("executed" to JsonPrimitive(true))), executed = true)
                break
            }
            // The last step's wait was cut short by a new message: report it,
            // so the batch does not read as fully finished.
            if (wait != null && waited?.stopped == "new_message" && i == steps.lastIndex) {
                // A wait cut short on the last step is reported under reason NEW_MESSAGE, with
                // completed at lastIndex, so the model sees that it did not fully finish. On
                // earlier steps the next iteration's steer check skips the rest instead.
                stop = Stop(index = i, reason = NEW_MESSAGE,
                    entry = JsonObject(resultStep + ("executed" to JsonPrimitive(true))), executed = true)
                break
            }
            // Only steps that passed reach results.
            results += resultStep
            // A guard stop armed during this step halts the rest of the batch.
            if (guards.stop != null && i < steps.size - 1) {
                // The next step is listed as not executed, and its index i+1 makes completed count
                // the step just finished. Later steps get no entries: with 5 steps and a guard
                // stop after step 2, completed is 2 and the list holds steps 1-3.
                stop = Stop(index = i + 1, reason = "guard_stopped",
                    entry = buildJsonObject {
                        put("tool", steps[i + 1].tool); put("ok", false)
                        put("error", "guard_stopped"); put("executed", false)
                    }, executed = false)
                break
            }
        }
        // With no stop, completed falls back to steps.size.
        return finish(steps, results, stop, last, callId, step, obs)
    }

    // index is the zero-based step where the batch halted, and it doubles as the completed count.
    // entry is that step's own record, extra carries guard match fields, and rest holds entries
    // for further skipped steps.
    private class Stop(
        val index: Int,
        val reason: String,
        val entry: JsonObject,
        val executed: Boolean,
        val extra: JsonObject = JsonObject(emptyMap()),
        val rest: List<JsonElement> = emptyList(),
    )

    /** Steps skipped because the user spoke: the first skipped step is the
     *  stop entry, every step after it goes into `rest`, so the results still
     *  list each planned step. */
    private fun skipFrom(steps: List<BatchStep>, index: Int): Stop {
        /**
         * Every step from index on is listed as skipped and not executed, including the one at
         * index.
         */
        val skipped = steps.drop(index).map { st ->
            buildJsonObject {
                put("tool", st.tool); put("ok", false)
                put("error", NEW_MESSAGE); put("executed", false)
            }
        }
        /**
         * The first skipped entry becomes the stop entry and the others become rest, so finish
         * lists each planned step once.
         */
        return Stop(index = index, reason = NEW_MESSAGE,
            entry = skipped.first(), executed = false, rest = skipped.drop(1))
    }

    // Builds a stop for a step that never executed. The refusal code itself becomes the batch's
    // reason.
    private fun notRun(
        index: Int, step: BatchStep, verdicts: List<GuardVerdict>,
        code: String, extra: JsonObject = JsonObject(emptyMap()),
        message: String? = null,
    ) = Stop(index = index, reason = code,
        entry = buildJsonObject {
            put("tool", step.tool); put("ok", false)
            put("error", code); put("executed", false)
            // The message key appears only when the caller passed one, which run does only for
            // app-access denials.
            if (message != null) put("message", message)
            // A blocked step names the verdicts that blocked it.
            if (verdicts.isNotEmpty()) {
                put("guard", JsonArray(verdicts.map { it.toJson() }))
            }
        }, executed = false, extra = extra)

    // Emits one Batch event per run and assembles the final content: ok, an error and message
    // chosen by the stop's reason, then advice, counts, step entries and the last screen. Media
    // fields come from the last executed step.
    private fun finish(
        steps: List<BatchStep>, results: List<JsonElement>, stop: Stop?,
        last: ToolExecution?, callId: String, step: Int,
        obs: List<Observation>,
    ): ToolExecution {
        // Example: a stop at index 2 of 5 reports completed 2, and a clean run of 5 reports 5.
        val completed = stop?.index ?: steps.size
        // The event carries whether the batch stopped and why, but not the step entries.
        executor.recorder.event(RunEvent.Batch(
            executor.recorder.now(), completed, steps.size,
            stop != null, stop?.reason))
        // When no step executed, for example the first one was refused, there is no screen to
        // report.
        val screen = last?.content?.get("screen")

        val content = buildJsonObject {
            put("ok", stop == null)
            if (stop != null) {
                // Three shapes: a payment refusal, a user interruption, and every other stop.
                when (stop.reason) {
                    "confirmation_required" -> {
                        put("error", "confirmation_required")
                        stop.extra.forEach { (k, v) -> put(k, v) }
                        // The matched text comes from the guard hit that notRun stored in extra.
                        val matched = stop.extra["matched"]?.let { (it as JsonPrimitive).content }
                        put("message", buildString {
                            append("Step ${stop.index + 1} of ${steps.size} spends money ($matched). " +
                                "It was not run, and the steps after it were not run either. " +
                                "Payment steps never go in do_steps: ")
                            // Whether the executor can ask for confirmation decides which
                            // instruction the model gets.
                            if (executor.confirms)
                                append("follow the step's message (request_confirmation, or hand_to_user for a payment), then do that step on its own as a single tool call.")
                            else
                                append("do it on its own as a single tool call, not as part of a batch.")
                        })
                        // Neither a payment refusal nor a user interruption counts as a failure.
                        put("counts_as_failure", false)
                    }
                    NEW_MESSAGE -> {
                        put("error", "batch_stopped")
                        put("reason", NEW_MESSAGE)
                        // executed tells a cut-short wait apart from skipped steps. A skip from
                        // index 2 of 5 reads "Steps 3-5 of 5 were skipped".
                        val what = if (stop.executed) {
                            "Step ${stop.index + 1} of ${steps.size} was run, but waiting for its condition was cut short"
                        } else {
                            "Steps ${stop.index + 1}-${steps.size} of ${steps.size} were skipped"
                        }
                        put("message", "$what to handle a new message from the user. Read the message first, then decide what to do next.")
                        put("counts_as_failure", false)
                    }
                    else -> {
                        put("error", "batch_stopped")
                        put("reason", stop.reason)
                        val head = "Step ${stop.index + 1} of ${steps.size}"
                        // The stop reason is the refusal code, so an app-access denial is
                        // recognised from the reason alone.
                        val denied = appAccessDenied(stop.reason)
                        if (denied) {
                            // A denied app launch passes on the step's own message
                            // when it has one, and is not worth retrying.
                            val stepMessage =
                                (stop.entry["message"] as? JsonPrimitive)?.contentOrNull
                                    ?: "$head was not run (${stop.reason})."
                            // The step's own denial text is used when it exists, followed by a
                            // note about the rest, and the result is marked not retryable.
                            put("message", "$stepMessage The remaining steps in this batch were not run.")
                            put("retryable", false)
                        } else if (stop.executed) {
                            put("message",
                                "$head was run but did not pass its check (${stop.reason}); the steps after it were not run. Check the screen, then continue one step at a time or with a new batch.")
                        } else {
                            put("message",
                                "$head was not run (${stop.reason}); the steps after it were not run. Check the screen, then continue one step at a time or with a new batch.")
                        }
                    }
                }
            }
            // advice holds the newest non-null value the hook returned. A later null leaves the
            // earlier advice in place.
            advice?.let { put("advice", it) }
            put("completed", completed)
            put("total", steps.size)
            // Entry order is the passed steps, then the stop entry, then any further skipped
            // steps, so positions follow the plan's order.
            put("steps", JsonArray(results + listOfNotNull(stop?.entry) + (stop?.rest ?: emptyList())))
            if (screen != null) put("screen", screen)
            // Every stopped batch is marked recoverable, on top of any reason-specific fields.
            if (stop != null) put("recoverable", true)
        }
        // When the recorder saves screens itself, no frame is attached. Otherwise the last step's
        // frame is used, falling back to its image.
        return ToolExecution(content, changed = last?.changed,
            frame = if (executor.recorder.savesScreens) null else last?.frame ?: last?.image,
            images = last?.images ?: emptyList(), screenElements = last?.screenElements,
            imageIds = last?.imageIds ?: emptyList(), observations = obs,
            place = last?.place)
    }

    /** Records the verdicts and keeps any advice the hook returns. */
    private fun note(s: BatchStep, exec: ToolExecution?, v: List<GuardVerdict>) {
        // Every verdict passed in is kept, including the pre-action verdicts of refused steps.
        verdicts.addAll(v)
        // Only a non-null hook result replaces the stored advice.
        noteVerdicts(s, exec, v)?.let { advice = it }
    }

    // mixedSurface drops tools that map to no surface and counts distinct surfaces:
    // ["phone","browser","phone"] gives two surfaces and a formatted hint, while a single surface
    // gives null.
    companion object {
        /**
         * Also the error value that marks a superseded step's content, and the reason for skipped
         * or cut-short steps.
         */
        const val NEW_MESSAGE = "skipped_for_new_message"

        /** A hint for a batch whose steps act on two or more distinct surfaces;
         *  `surfaceOf` maps a step's tool name to its surface, or null. */
        fun mixedSurface(steps: List<BatchStep>, surfaceOf: (String) -> String?) =
            steps.mapNotNull { surfaceOf(it.tool) }.distinct().let { surfaces ->
                if (surfaces.size < 2) null
                else Feedback.format("batch.mixed_surface", "surfaces" to surfaces.joinToString(", "))
            }

        /** Run-record copy of a do_steps call's arguments with each step's
         *  `args.text` masked; arguments that do not parse fall back to plain
         *  redaction. */
        fun redactArgs(argsJson: String): String {
            // Input that is not a JSON object, or has no steps array, is redacted as plain text.
            val root = (try {
                Json.parseToJsonElement(argsJson)
            } catch (e: SerializationException) { null }
                as? JsonObject) ?: return Redactor.text(argsJson)
            val steps = root["steps"] as? JsonArray ?: return Redactor.text(argsJson)
            val masked = JsonArray(steps.map { step ->
                val args = (step as? JsonObject)?.get("args") as? JsonObject
                // Only object steps whose args hold a text key are changed, and only that value
                // becomes "***". The whole rebuilt object then goes through Redactor.
                if (step is JsonObject && args?.containsKey("text") == true)
                    JsonObject(step + ("args" to JsonObject(
                        args + ("text" to JsonPrimitive("***")))))
                else step
            })
            return Redactor.text(JsonObject(root + ("steps" to masked)).toString())
        }

        /**
         * Returns the steps with a null error, or null with a message shaped "field: detail". The
         * first problem found ends the parse, and fields are 1-based, such as "steps[3].tool".
         */
        fun parse(argsJson: String, available: Set<String>, batchable: List<String>):
                Pair<List<BatchStep>?, String?> {
            fun refuse(field: String, detail: String) = null to "$field: $detail"

            val root = (try {
                // Blank arguments parse as {}, so they fail later with "steps: required".
                Json.parseToJsonElement(argsJson.ifBlank { "{}" })
            } catch (_: SerializationException) { null }) as? JsonObject
                ?: return refuse("arguments", "must be a JSON object")
            // Only steps and reason are accepted at the top level. reason is allowed but not read
            // here.
            root.keys.firstOrNull { it != "steps" && it != "reason" }?.let {
                return refuse(it, "unknown argument for do_steps")
            }
            val items = root["steps"] as? JsonArray
                ?: return refuse("steps", "required, an array of 1-20 steps")
            // A plan must have 1 to 20 steps, inclusive.
            if (items.size !in 1..20)
                return refuse("steps", "must have 1-20 items")
            val steps = mutableListOf<BatchStep>()
            for ((i, el) in items.withIndex()) {
                val obj = el as? JsonObject ?: return refuse(
                    "steps[${i + 1}]", "must be an object with tool, args and optional expect")
                obj.keys.firstOrNull { it !in STEP_FIELDS }?.let {
                    return refuse("steps[${i + 1}].$it", "unknown field")
                }
                // A tool that is missing or not a JSON string, such as 5, is reported as
                // "required".
                val tool = (obj["tool"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                    ?: return refuse("steps[${i + 1}].tool", "required")
                // A tool must be both batchable and available. The message lists only the tools
                // that are both.
                if (tool !in batchable || tool !in available)
                    return refuse(
                        "steps[${i + 1}].tool",
                        "$tool cannot be batched; only " +
                            batchable.filter { it in available }.joinToString())
                // A missing args becomes {}. The args are stored as JSON text for the executor.
                val args = when (val a = obj["args"]) {
                    null -> JsonObject(emptyMap())
                    is JsonObject -> a
                    else -> return refuse("steps[${i + 1}].args", "must be an object")
                }
                // Text conditions: each is absent or a non-blank string of at
                // most 200 characters.
                val conditions = listOf("expect", "expect_gone", "expect_app").associateWith { name ->
                    when (val v = obj[name]) {
                        // JSON null counts as a non-string primitive, so it gets "must be a
                        // non-blank string" just like a number or "  ".
                        null -> null
                        is JsonPrimitive -> v.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
                            ?: return refuse("steps[${i + 1}].$name",
                                "must be a non-blank string")
                        else -> return refuse("steps[${i + 1}].$name",
                            "must be a string")
                    }?.also {
                        // The check is on string length: 200 characters pass and 201 are refused.
                        if (it.length > 200)
                            return refuse("steps[${i + 1}].$name",
                                "must be at most 200 characters")
                    }
                }
                // Only a bare JSON boolean is accepted. The string "true" and the number 1 are
                // both refused.
                val stable = when (val v = obj["wait_stable"]) {
                    null -> false
                    is JsonPrimitive -> v.takeIf { !it.isString }?.booleanOrNull
                        ?: return refuse("steps[${i + 1}].wait_stable", "must be true or false")
                    else -> return refuse("steps[${i + 1}].wait_stable", "must be true or false")
                }
                // timeout_s only sets this step's wait, and means nothing
                // without a condition to time.
                val timeoutS = when (val v = obj["timeout_s"]) {
                    // Only a non-string number from 1 to 20 inclusive is accepted: 2.5 passes,
                    // while 0.5 and "5" are refused.
                    null -> null
                    is JsonPrimitive -> v.takeIf { !it.isString }?.doubleOrNull?.takeIf { it >= 1.0 && it <= 20L }
                        ?: return refuse("steps[${i + 1}].timeout_s",
                            "must be a number of seconds, 1-20")
                    else -> return refuse("steps[${i + 1}].timeout_s",
                        "must be a number of seconds, 1-20")
                }
                // wait_stable false is not a condition on its own.
                val hasCondition = conditions.values.any { it != null } || stable
                if (timeoutS != null && !hasCondition)
                    return refuse("steps[${i + 1}].timeout_s",
                        "only goes with expect, expect_gone, expect_app or wait_stable")
                // Seconds become milliseconds (2.5 gives 2500), and the default is 8000 ms when
                // timeout_s is absent.
                val until = if (!hasCondition) null
                    else Until(conditions["expect"], conditions["expect_gone"], conditions["expect_app"], stable,
                        timeoutS?.let { (it * 1000).toLong() } ?: 8000L)
                // A step without conditions carries a null Until, and run then never waits after
                // it.
                steps += BatchStep(tool, args.toString(), until)
            }
            return steps to null
        }

        /** A step's condition in the same field names the step was given. */
        private fun untilFields(u: Until): JsonObject = buildJsonObject {
            // Writes the condition back under the same field names parse reads.
            u.appears?.let { put("expect", it) }
            u.gone?.let { put("expect_gone", it) }
            u.place?.let { put("expect_app", it) }
            if (u.stable) put("wait_stable", true)
            // Always present, so a reported wait shows its time limit even when the default was
            // used.
            put("timeout_s", u.timeoutMs / 1000.0)
        }

        /**
         * The schema states the same limits parse enforces: 1-20 steps, text of at most 200
         * characters, and timeouts of 1-20 seconds. The tool enum lists batchable as given, and
         * parse then also checks availability.
         */
        fun spec(batchable: List<String>) = ToolSpec(
            "do_steps",
            Prompts.tool("do_steps"),
            buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    put("steps", buildJsonObject {
                        put("type", "array"); put("minItems", 1); put("maxItems", 20)
                        put("items", buildJsonObject {
                            put("type", "object")
                            put("properties", buildJsonObject {
                                put("tool", buildJsonObject {
                                    put("type", "string"); put("enum", JsonArray(batchable.map { JsonPrimitive(it) })) })
                                put("args", buildJsonObject {
                                    put("type", "object"); put("description", "The arguments that tool takes on its own.") })
                                put("expect", buildJsonObject { put("type", "string"); put("maxLength", 200)
                                    put("description", "Optional: after this step, wait until an element's name contains this text. Text already on screen before the step also matches, so pick text the step brings up.") })
                                put("expect_gone", buildJsonObject { put("type", "string"); put("maxLength", 200)
                                    put("description", "Optional: wait until no element's name contains this text (a loading or progress label).") })
                                put("expect_app", buildJsonObject { put("type", "string"); put("maxLength", 200)
                                    put("description", "Optional: wait until the app in front (package name) or the page address contains this.") })
                                put("wait_stable", buildJsonObject { put("type", "boolean")
                                    put("description", "Optional: wait until the screen stops changing.") })
                                put("timeout_s", buildJsonObject {
                                    put("type", "number"); put("minimum", 1); put("maximum", 20L)
                                    put("description", "Optional: longest wait for this step's conditions, in seconds (default 8).") })
                            })
                            put("required", JsonArray(listOf(JsonPrimitive("tool"), JsonPrimitive("args"))))
                            put("additionalProperties", false)
                        })
                    })
                    // Accepted by parse but not read there.
                    put("reason", buildJsonObject { put("type", "string")
                        put("description", "Optional short note on why you are calling this, in the user's language; shown to the user as the step label.") })
                })
                put("required", JsonArray(listOf(JsonPrimitive("steps"))))
                put("additionalProperties", false)
            }.toString(),
        )
    }
}
