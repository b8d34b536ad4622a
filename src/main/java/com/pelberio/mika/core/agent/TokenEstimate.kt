package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Usage
import kotlin.math.ceil

/** A local token count: about four ASCII characters a token, one token for any other character. */
object TokenEstimate {
    private const val PER_MESSAGE = 4
    private const val PER_IMAGE = 1_000

    fun of(s: String): Int {
        val ascii = s.count { it.code < 128 }
        return (ascii + 3) / 4 + (s.length - ascii)
    }

    fun of(messages: List<Message>): Int = messages.sumOf { m ->
        PER_MESSAGE + m.parts.sumOf { p ->
            when (p) {
                is Part.Text -> of(p.text)
                is Part.Image -> PER_IMAGE
                is Part.Thinking -> of(p.text)
                is Part.ToolCall -> of(p.name) + of(p.argsJson)
                is Part.ToolResult -> of(p.content)
            }
        }
    }

    /** The estimate-to-real ratio, averaged with the one seen before. */
    fun calibrated(previous: Double?, estimated: Int, actual: Int): Double? {
        if (estimated <= 0 || actual <= 0) return previous
        val ratio = actual.toDouble() / estimated
        return previous?.let { (it + ratio) / 2 } ?: ratio
    }
}

/** The request size of a message list: provider usage where a reply anchors it, estimates after. */
object UsageMeter {
    /** The provider's [usage] of the request a reply answered, and the overhead sent with it. */
    class Anchor(val usage: Usage, val overhead: Int)

    fun estimate(tokens: Int, scale: Double): Int = ceil(tokens * scale).toInt()

    /**
     * Tokens of [messages] plus [overhead]: from the last reply with an anchor, the provider's input
     * and output counts stand for everything up to it, less the overhead it was sent with.
     */
    fun of(messages: List<Message>, overhead: Int, scale: Double, anchorOf: (Message) -> Anchor? = { null }): Int {
        for (i in messages.indices.reversed()) {
            val a = anchorOf(messages[i]) ?: continue
            val rest = TokenEstimate.of(messages.subList(i + 1, messages.size))
            return a.usage.inputTokens + a.usage.outputTokens - estimate(a.overhead, scale) + estimate(rest + overhead, scale)
        }
        return estimate(TokenEstimate.of(messages) + overhead, scale)
    }
}
