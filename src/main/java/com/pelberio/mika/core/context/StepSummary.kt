package com.pelberio.mika.core.context

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The structured summary of folded steps: the goal, one line per step, what the steps found, and
 * what the model last said about them.
 */
data class StepSummary(
    val goal: String,
    val steps: List<String> = emptyList(),
    val found: List<String> = emptyList(),
    val said: String? = null,
) {
    /** This summary with one more step: its ledger [line], its successful results, its text. */
    fun next(line: String, results: List<JsonObject>, said: String?): StepSummary = copy(
        steps = steps + line,
        found = (found + results.mapNotNull(::finding)).takeLast(MAX_FOUND),
        said = said ?: this.said,
    )

    fun render(header: String): String = buildString {
        append(header)
        if (goal.isNotEmpty()) append("\nGoal: ").append(goal)
        steps.forEach { append("\n").append(it) }
        if (found.isNotEmpty()) append("\nFound:").also { found.forEach { f -> append("\n- ").append(f) } }
        said?.let { append("\nLast note: ").append(it.take(MAX_CHARS)) }
    }

    private fun finding(result: JsonObject): String? = FINDING_KEYS.firstNotNullOfOrNull { key ->
        (result[key] as? JsonPrimitive)?.contentOrNull?.replace('\n', ' ')?.trim()?.takeIf { it.isNotEmpty() }
    }?.let { if (it.length > MAX_CHARS) it.take(MAX_CHARS) + "…" else it }

    private companion object {
        const val MAX_FOUND = 8
        const val MAX_CHARS = 160
        val FINDING_KEYS = listOf("summary", "text", "value", "result")
    }
}
