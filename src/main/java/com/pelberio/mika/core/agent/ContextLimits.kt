package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Message

/**
 * Budgets of a context window: compaction starts past [trigger] and aims under [target]; nothing
 * sent may pass [usable] (the window less room for the reply); [margin] is the head room kept
 * above a fresh view.
 */
data class ContextLimits(val trigger: Int, val margin: Int, val usable: Int, val target: Int) {
    companion object {
        fun of(contextTokens: Int, override: Int? = null): ContextLimits {
            val usable = contextTokens - minOf(contextTokens / 8, 16_000)
            val trigger = (override ?: (usable * 3 / 4)).coerceAtMost(usable)
            return ContextLimits(trigger, contextTokens / 20, usable, trigger * 3 / 5)
        }
    }
}

/** A view to send: [foldedSteps] steps folded into summaries, [rewritten] when a compaction just made it. */
data class Compressed(
    val messages: List<Message>,
    val foldedSteps: Int,
    val estimate: Int = TokenEstimate.of(messages),
    val rewritten: Boolean = false,
)

/** The observation tags of the tool results in [messages]: the reads the model can still see. */
fun visibleReads(messages: List<Message>): Set<String> =
    messages.flatMap { it.parts }.filterIsInstance<com.pelberio.mika.core.model.Part.ToolResult>()
        .flatMapTo(mutableSetOf()) { it.currentObservations }
