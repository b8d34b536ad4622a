/*
 * Tracks across turns how long the agent has been stuck and picks at most one reminder per turn
 * for the model. next is a pure fold: the caller passes the previous StuckState and this turn's
 * StuckInput, then keeps the returned state for the next call. A turn that made progress resets
 * both the warning count and the typed-text tally. typedText extracts the value for
 * StuckInput.typed.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.guard.Severity
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.tool.Verb

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 僵住检测与卡住反馈。
 *
 * 两个递进的卡住信号:
 *  · 卡住码的 warn 累计到 2 回合 → give_up 提醒;
 *  · 同一位置同一段文字被成功输入第 2 次,且本回合有卡住码 → 定向提醒。
 */
object StuckAdvice {

    // 表示本回合没有进展的护栏码。
    private val STUCK_CODES = setOf("no_progress", "no_new_state", "read_loop")

    /**
     * 本回合定稿后,更新连卡计数并决定要不要发卡住反馈。
     * 返回新的状态和要发给模型的提醒(没有则为 null)。
     */
    fun next(s: StuckState, input: StuckInput): Pair<StuckState, String?> {
        // 本回合真的推进了就清掉前面攒下来的账;否则把本回合的卡住 warn 叠上去。
        val warnCount = input.verdicts
            .count { it.severity == Severity.Warn && it.code in STUCK_CODES }
        // Example: previous warnings 1, no progress and two stuck warns this turn gives 3. With
        // progress, the same turn gives 2.
        val counts = (if (input.progressed) 0 else s.warnings) + warnCount

        // 按"位置 + 文字"统计同一段文字被成功输入的次数。
        val textsSeen = if (input.progressed) emptyMap() else s.typed
        val typedText = input.typed
        val warnTyped: Map<String, Int>
        val typedAdvice: String?
        if (typedText == null) {
            warnTyped = textsSeen
            typedAdvice = null
        } else {
            // The NUL separator keeps place and text apart, so place "a" with text "bc" and place
            // "ab" with text "c" stay distinct keys.
            val key = "${input.place}\u0000$typedText"
            val times = (textsSeen[key] ?: 0) + 1
            warnTyped = textsSeen + (key to times)
            // Repeated-input advice needs a stuck code of any severity this turn, whereas the
            // counter above counts only Warn verdicts.
            typedAdvice = if (times >= 2 && input.verdicts.any { it.code in STUCK_CODES }) {
                Feedback.format(
                    "repeated_input_advice",
                    "text" to typedText,
                    "times" to times,
                    "answer_or_failure" to ANSWER_OR_FAILURE,
                )
            } else {
                null
            }
        }

        // 卡了 2 回合且本回合仍有卡住码 → give_up 提醒,优先于输入提醒。
        val advice = when {
            // When the give-up advice fires it replaces the typed advice, so the model gets a
            // single reminder.
            counts >= 2 && input.verdicts.any { it.code in STUCK_CODES } -> Feedback.format(
                "give_up_advice",
                "answer_or_failure" to ANSWER_OR_FAILURE,
            )
            else -> typedAdvice
        }
        return StuckState(warnings = counts, typed = warnTyped) to advice
    }

    /** 成功输入的非密文文字(去掉首尾空白后非空),否则 null。 */
    fun typedText(verb: Verb?, args: JsonObject, content: JsonObject?): String? {
        if (verb != Verb.TypeText) return null
        // Both keys must be explicitly true and false. If "ok" or "secret" is missing, nothing is
        // recorded.
        if (content?.get("ok") != JsonPrimitive(true)) return null
        if (content["secret"] != JsonPrimitive(false)) return null
        // A missing or JSON-null text yields null, and text that is blank after trimming is also
        // dropped.
        val text = (args["text"] as? JsonPrimitive)?.contentOrNull?.trim()
        return text?.takeIf(String::isNotEmpty)
    }
}
