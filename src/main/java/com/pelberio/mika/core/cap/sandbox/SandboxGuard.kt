package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.guard.OffScreenGuard
import com.pelberio.mika.core.guard.Severity
import com.pelberio.mika.core.guard.actionSignature
import com.pelberio.mika.core.model.Part
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Failure-repeat detection and the sandbox-time ledger. It counts consecutive FAILED
 * rounds of the same sandbox command: the third in a row adds a hint, the fifth is a
 * stop verdict (`sandbox_loop`).
 *
 * It also owns the clock: every sandbox command round adds its reported `durationMs`,
 * and once the total reaches the budget further sandbox commands are refused.
 */
class SandboxGuard(
    /** Cumulative guest sandbox runtime per task before sandbox commands are refused. */
    private val budgetMs: Long = 1_800_000L,
) : OffScreenGuard {

    private var lastSignature: String? = null
    private var repeats = 0
    override var stop: GuardVerdict? = null
        private set
    private var usedMs = 0L

    /**
     * Refusal needs usedMs to have reached the budget already, so the command that crosses the
     * budget still runs. The "30 minutes" text matches the default budgetMs of 1_800_000.
     */
    override fun exhausted(tool: String): JsonObject? =
        if (tool in SANDBOX_COMMANDS && usedMs >= budgetMs) {
            buildJsonObject {
                put("ok", false)
                put("error", "sandbox_budget_exhausted")
                put(
                    "message",
                    "Sandbox commands in this task have used their 30 minutes. Finish with what you " +
                        "have, or end_not_done.",
                )
                put("recoverable", false)
                put("usedMs", usedMs)
            }
        } else {
            null
        }

    /** Lowers a valid timeoutSec (an absent one counts as 60) to the budget time left. */
    override fun capTimeout(call: Part.ToolCall, args: JsonObject): Part.ToolCall {
        // Empty args pass through unchanged.
        if (call.name !in SANDBOX_COMMANDS || args.isEmpty()) return call
        // Whole seconds left, floored at 1 so a lowered timeout stays in range. Example: 1_800_000
        // − 1_750_500 gives 49.
        val remainSec = ((budgetMs - usedMs) / 1000).coerceAtLeast(1)
        // Only a non-string integer counts; an absent timeoutSec stays the 60 s default.
        val element = args["timeoutSec"]
        val requested: Long = if (element == null) {
            60L
        } else {
            // A string "30", a fraction or a non-primitive leaves the call untouched.
            val primitive = (element as? JsonPrimitive)?.takeIf { !it.isString } ?: return call
            primitive.intOrNull?.toLong() ?: return call
        }
        // An out-of-range value passes through unchanged. Only a valid request above what is left
        // is lowered, e.g. 300 with 49 left becomes 49.
        if (requested !in 1..600 || requested <= remainSec) return call
        val capped = JsonObject(args + ("timeoutSec" to JsonPrimitive(remainSec)))
        return call.copy(argsJson = capped.toString())
    }

    override fun result(
        tool: String,
        args: JsonObject,
        content: JsonObject,
    ): List<GuardVerdict> {
        if (tool !in SANDBOX_COMMANDS) return emptyList()
        (content["durationMs"] as? JsonPrimitive)?.longOrNull?.let { usedMs += it }
        val ok = (content["ok"] as? JsonPrimitive)?.booleanOrNull
        // A missing or non-boolean "ok" resets the streak just like a success.
        if (ok != false) { // a success, or no verdict — not a failure streak
            lastSignature = null
            repeats = 0
            return emptyList()
        }
        val sig = actionSignature(tool, args)
        // Only identical signatures back to back extend the streak. A different failing command
        // restarts it at 1.
        repeats = if (sig == lastSignature) repeats + 1 else 1
        lastSignature = sig
        if (repeats < 3) return emptyList()
        val severity = if (repeats >= 5) Severity.Stop else Severity.Warn
        val verdict = GuardVerdict(
            code = "sandbox_loop",
            severity = severity,
            content = buildJsonObject {
                put("tool", tool)
                put("repeatCount", repeats)
                put(
                    "hint",
                    "This exact command has failed several times in a row. Do not repeat it " +
                        "unchanged: read the error, then try a different approach.",
                )
            },
        )
        // Once set, stop is never cleared here, so the loop stop lasts for this guard's lifetime.
        if (verdict.severity == Severity.Stop) stop = verdict
        return listOf(verdict)
    }
}
