package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.tool.ToolIndex
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Verbatim size cuts on a history: stale screens, surplus images, oversized texts. */
object HistoryPruner {
    /** Keep the screens of the last [rounds] tool-call rounds. */
    class Cut(val rounds: Int)

    val LAST = Cut(1)

    private const val PRUNED = "(screen pruned)"
    private const val IMAGE_GONE = "(image omitted)"
    private const val MIN_CHARS = 400

    /**
     * Before the last [cut] tool-call rounds, screen dumps in tool results (their `elements`, a
     * nested `screen`) and screenshots Mika attached give way to a short note.
     */
    fun prune(history: List<Message>, tools: ToolIndex, cut: Cut): List<Message> {
        val rounds = history.indices.filter { i ->
            history[i].role == Role.Assistant && history[i].parts.any { it is Part.ToolCall } }
        if (rounds.size <= cut.rounds) return history
        val keepFrom = rounds[rounds.size - cut.rounds]
        return history.mapIndexed { i, m ->
            if (i >= keepFrom || m.author == Author.User) m
            else m.copy(parts = m.parts.map { p ->
                when (p) {
                    is Part.Image -> Part.Text(PRUNED)
                    is Part.ToolResult -> stale(p)
                    else -> p
                }
            })
        }
    }

    private fun stale(r: Part.ToolResult): Part.ToolResult {
        if ("\"elements\"" !in r.content && "\"screen\"" !in r.content) return r
        val body = try { Json.parseToJsonElement(r.content) as? JsonObject } catch (_: SerializationException) { null }
            ?: return r
        if ("elements" !in body && "screen" !in body) return r
        return r.copy(content = JsonObject(body - "elements" - "screen" + ("pruned" to JsonPrimitive(PRUNED))).toString())
    }

    /** Only the last [max] images stay; earlier ones become a note. */
    fun limitImages(list: List<Message>, max: Int): List<Message> {
        var seen = 0
        return list.asReversed().map { m ->
            if (m.parts.none { it is Part.Image }) m
            else m.copy(parts = m.parts.asReversed().map { p ->
                if (p is Part.Image && ++seen > max) Part.Text(IMAGE_GONE) else p
            }.asReversed())
        }.asReversed()
    }

    /** Halves the longest of Mika's texts and tool results until [fits] holds or none is long. */
    fun shrinkOversized(list: List<Message>, fits: (List<Message>) -> Boolean): List<Message> {
        var out = list
        while (!fits(out)) {
            var best: Triple<Int, Int, Int>? = null
            out.forEachIndexed { i, m ->
                if (m.author == Author.User) return@forEachIndexed
                m.parts.forEachIndexed { j, p ->
                    val n = textOf(p)?.length ?: 0
                    if (n > MIN_CHARS && n > (best?.third ?: 0)) best = Triple(i, j, n)
                }
            }
            val (i, j, n) = best ?: return out
            val m = out[i]
            val cut = { s: String -> s.take(n / 2) + "…" }
            val parts = m.parts.mapIndexed { k, p ->
                if (k != j) p else when (p) {
                    is Part.Text -> p.copy(text = cut(p.text))
                    is Part.ToolResult -> p.copy(content = cut(p.content))
                    else -> p
                }
            }
            out = out.toMutableList().also { it[i] = m.copy(parts = parts) }
        }
        return out
    }

    private fun textOf(p: Part): String? = when (p) {
        is Part.Text -> p.text
        is Part.ToolResult -> p.content
        else -> null
    }
}
