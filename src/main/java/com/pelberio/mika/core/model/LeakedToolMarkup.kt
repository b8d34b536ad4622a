package com.pelberio.mika.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * Tool calls that the provider delivered as *text* instead of as structured
 * calls.
 *
 * Asked for a structured call, a model may write the call out *as markup
 * inside the reply body*:
 *
 * ```
 * <｜DSML｜invoke name="get_time">
 *   <｜DSML｜parameter name="format">iso</｜DSML｜parameter>
 * </｜DSML｜invoke>
 * ```
 *
 * or as a JSON object wrapped in `<tool_call>…</tool_call>`.
 *
 * Repaired calls land as [Part.ToolCall] parts, and the raw markup is removed
 * from the reply text.
 */
object LeakedToolMarkup {
    /**
     * One invocation recovered from the text.
     *
     * - [name]: the tool's name.
     * - [argsJson]: parameters flattened into a JSON object (`{}` when none).
     */
    data class Invocation(val name: String, val argsJson: String)

    /**
     * Result of a scan.
     *
     * - [text]: everything that was not markup, trimmed and line-normalised.
     * - [calls]: the invocations recovered, in source order. Empty when the
     *   text contained markup that was not a tool call — that markup is still
     *   stripped, it is just not dispatchable.
     */
    data class Scan(val text: String, val calls: List<Invocation>)

    // Either bar the markup uses: fullwidth U+FF5C or ASCII `|`.
    private const val BAR_CHARS = "[\uFF5C|]"

    /**
     * Group 1 is the tool name and group 2 the body. The lazy body match ends each invoke at the
     * nearest closing invoke tag. DOT_MATCHES_ALL lets bodies span lines.
     */
    private val INVOKE = Regex(
        bars("<") + "\\s*invoke\\s+name\\s*=\\s*\"([^\"]*)\"\\s*>" +
            "(.*?)</${BAR_CHARS}{1,2}\\s*DSML\\s*${BAR_CHARS}{1,2}\\s*invoke\\s*>",
        RegexOption.DOT_MATCHES_ALL,
    )
    /**
     * Group 1 is the name, group 2 the optional string flag and group 3 the raw value.
     */
    private val PARAM = Regex(
        bars("<") + "\\s*parameter\\s+name\\s*=\\s*\"([^\"]*)\"" +
            "(?:\\s+string\\s*=\\s*\"(true|false)\")?\\s*>" +
            "(.*?)</${BAR_CHARS}{1,2}\\s*DSML\\s*${BAR_CHARS}{1,2}\\s*parameter\\s*>",
        RegexOption.DOT_MATCHES_ALL,
    )

    /** Any leftover opening or closing DSML tag. */
    private val TAG = Regex("</?${BAR_CHARS}{1,2}\\s*DSML\\s*${BAR_CHARS}{1,2}[^>]*>")

    // The other shape: the name is a JSON string field and the arguments a nested
    // object, wrapped in `<tool_call>…</tool_call>` or the `<|tool_call|>`/`<｜tool_call｜>`
    // pipe family.
    private val TOOL_CALL_BLOCK = Regex(
        "<tool_call>\\s*(.*?)\\s*</tool_call>",
        RegexOption.DOT_MATCHES_ALL,
    )
    /**
     * Each side of tool_call takes one or two bars of either kind.
     */
    private val PIPE_TOOL_CALL_BLOCK = Regex(
        "<${BAR_CHARS}{1,2}tool_call${BAR_CHARS}{1,2}\\s*>(.*?)</${BAR_CHARS}{1,2}tool_call${BAR_CHARS}{1,2}\\s*>",
        RegexOption.DOT_MATCHES_ALL,
    )

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * What may follow a trailing `<` when a DSML marker was cut off: an optional
     * `/`, one or two bars, and a prefix of `DSML`.
     */
    private val PARTIAL_TAIL = Regex(
        "^/?${BAR_CHARS}{1,2}\\s*(?:D(?:S(?:M(?:L.*)?)?)?)?$",
        RegexOption.DOT_MATCHES_ALL,
    )

    /** The opening of a DSML tag, after [prefix]. */
    private fun bars(prefix: String): String = prefix + "${BAR_CHARS}{1,2}\\s*DSML\\s*${BAR_CHARS}{1,2}"

    /**
     * Strip recognisable tool-call markup from text, returning only the spoken residue.
     */
    fun stripMarkup(text: String): String = scan(text).text

    /**
     * Strip tool-call markup from [text], recovering its invocations.
     *
     * DSML tags that yield no call are still removed, without being recovered.
     */
    fun scan(text: String): Scan {
        if (text.isEmpty()) return Scan(text, emptyList())

        val calls = mutableListOf<Invocation>()
        // The DSML patterns only run when "DSML" appears somewhere in the text, in any case.
        var stripped = if (text.contains("DSML", ignoreCase = true)) {
            val invocations = INVOKE.findAll(text).mapNotNull { match ->
                val name = match.groupValues[1].trim()
                // A blank-named invoke yields no call. It is still removed whole below if any
                // other invoke did yield one.
                if (name.isEmpty()) null else Invocation(name, paramsJson(match.groupValues[2]))
            }.toList()
            calls += invocations
            // Invoke blocks are removed whole only when at least one yielded a call;
            // otherwise only their tags are stripped below.
            val withoutInvocations = if (invocations.isEmpty()) text else INVOKE.replace(text, " ")
            TAG.replace(withoutInvocations, " ")
        } else {
            text
        }
        // Each removed block becomes a space, so the words on either side do not run together.
        stripped = extractJsonBlocks(stripped, TOOL_CALL_BLOCK, calls)
        stripped = extractJsonBlocks(stripped, PIPE_TOOL_CALL_BLOCK, calls)

        // A trailing `<` that opens an unfinished DSML marker is cut off.
        val tag = stripped.lastIndexOf('<')
        // For example, "Sure <｜DS" becomes "Sure ", while "a < b" is kept because " b" is no DSML
        // prefix.
        if (tag >= 0 && '>' !in stripped.substring(tag + 1) && PARTIAL_TAIL.matches(stripped.substring(tag + 1))) {
            stripped = stripped.substring(0, tag)
        }

        // An unchanged input is returned exactly as given, untrimmed, so callers can detect "no
        // change" by equality.
        if (calls.isEmpty() && stripped == text) return Scan(text, emptyList())

        // Trailing spaces go from every line, and runs of three or more newlines shrink to one
        // blank line.
        val collapsed = stripped.lines().joinToString("\n") { it.trimEnd() }
            .replace(Regex("\n{3,}"), "\n\n").trim()
        return Scan(collapsed, calls)
    }

    /**
     * Rewrite a reply so that any leaked calls become first-class [Part.ToolCall]s.
     *
     * [Part.Text] parts are scanned for calls; [Part.Thinking] parts are only
     * stripped of markup.
     */
    fun repair(reply: ModelReply): ModelReply {
        // A reply with no text or thinking parts has nothing to scan.
        if (reply.parts.none { it is Part.Text || it is Part.Thinking }) return reply

        var rewrote = false
        val spoken = mutableListOf<Part>()
        val recovered = mutableListOf<Part>()
        for (part in reply.parts) {
            // Thinking is cleaned of markup; calls are recovered from text only.
            if (part is Part.Thinking) {
                val kept = stripMarkup(part.text)
                if (kept != part.text) rewrote = true
                // Thinking that is left empty by stripping is dropped.
                if (kept.isNotEmpty()) spoken += Part.Thinking(kept)
                continue
            }
            if (part !is Part.Text) {
                spoken += part
                continue
            }
            val scan = scan(part.text)
            if (scan.text != part.text || scan.calls.isNotEmpty()) rewrote = true
            if (scan.text.isNotEmpty()) spoken += Part.Text(scan.text)
            for (call in scan.calls) {
                // The index counts calls across the whole reply, so identical calls in different
                // parts still get distinct ids.
                recovered += Part.ToolCall(
                    id = callId(call, recovered.size),
                    name = call.name,
                    argsJson = call.argsJson,
                )
            }
        }
        // Nothing changed, so the same instance is returned.
        if (!rewrote) return reply

        // Recovered calls always follow every other part, wherever their markup appeared.
        spoken += recovered
        return ModelReply(
            spoken,
            // The stop reason follows the recovered calls.
            if (recovered.isEmpty()) reply.stopReason else StopReason.ToolUse,
            reply.usage,
        )
    }

    private fun paramsJson(block: String): String {
        // An invoke without parameters yields "{}".
        if (PARAM.find(block) == null) return "{}"
        return buildJsonObject {
            PARAM.findAll(block).forEach { param ->
                val name = param.groupValues[1].trim()
                if (name.isEmpty()) return@forEach
                val raw = param.groupValues[3]
                // Only string="false" parses the value as JSON, e.g. "42" becomes the number 42. A
                // missing flag or "true" keeps the raw text as a string.
                val quoted = param.groupValues[2] != "false"
                put(name, if (quoted) JsonPrimitive(raw) else jsonValue(raw))
            }
        }.toString()
    }

    private fun jsonValue(raw: String): JsonElement = try {
        json.parseToJsonElement(raw)
    } catch (e: Exception) {
        // Unparseable values are kept as strings.
        JsonPrimitive(raw)
    }

    /**
     * The NUL separator keeps the name and arguments apart in the hashed text. The result looks
     * like "leaked_<hex>_0".
     */
    private fun callId(c: Invocation, index: Int): String =
        "leaked_${Integer.toHexString((c.name + "\u0000" + c.argsJson).hashCode())}_$index"

    /**
     * Remove blocks matching [block] whose body is a recognisable call, collecting it.
     *
     * A block whose body is not JSON — or is JSON that names no tool — is left in the text.
     */
    private fun extractJsonBlocks(text: String, block: Regex, calls: MutableList<Invocation>): String =
        block.replace(text) { m ->
            val invocations = invocationsOf(m.groupValues[1])
            // A block that is not a call is kept verbatim.
            if (invocations.isEmpty()) m.value else {
                calls += invocations
                " "
            }
        }

    /**
     * Read a `tool_call` element's body: one object, or an array of them.
     */
    private fun invocationsOf(body: String): List<Invocation> {
        val root = try {
            json.parseToJsonElement(body)
        } catch (e: Exception) {
            return emptyList()
        }
        // A scalar root names no tool.
        val candidates = when (root) {
            is JsonArray -> root.toList()
            is JsonObject -> listOf(root)
            else -> return emptyList()
        }
        // Array elements that are not objects, or that have a blank name, are skipped. The rest
        // are kept.
        return candidates.mapNotNull { element ->
            val entry = element as? JsonObject ?: return@mapNotNull null
            val name = (entry["name"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
            if (name.isEmpty()) return@mapNotNull null
            // Arguments may arrive as `arguments` or `parameters`; a string is
            // taken as already-encoded JSON.
            val args = entry["arguments"] ?: entry["parameters"]
            // A JSON null as the arguments becomes "{}".
            val argsJson = when (args) {
                null -> "{}"
                is JsonPrimitive -> args.contentOrNull ?: "{}"
                else -> args.toString()
            }
            Invocation(name, argsJson)
        }
    }
}
