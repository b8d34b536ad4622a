/*
 * Saves a user memory through the model-facing `memory_save` tool: the definition declares the
 * argument schema, and `execute` parses arguments, checks them against the user's recorded
 * utterances, then writes to the conversation's memory store. Checks run in a fixed order (quote
 * first, then content, then each keyword), and the first failing check ends the call. A successful
 * add is reported to the tool context before any rejection is examined. Rejection codes from the
 * store become either argument errors or feedback failures.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemoryRejected
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** `memory_save` - saves a fact, preference or procedure about the user to memory. Available only
 *  when memory is on. The quote must be something the user said, and the content and keywords
 *  must not hold specifics the quote does not support; both checks fail here with feedback. */
internal object MemorySave : AgentTool {
    override val def = run {
        val t = Prompts.tool("memory_save")
        ToolDef("memory_save", t, mapOf(
            "kind" to str("fact = about the user, preference = what the user likes, procedure = how the user wants a kind of task done.",
                listOf("fact", "preference", "procedure")),
            "content" to str("One sentence in the third person, at most 200 characters, e.g. 用户点外卖不要香菜."),
            "quote" to str("The user's exact words this is based on."),
            "keywords" to buildJsonObject {
                put("type", "array")
                put("description", "Optional, up to 8 search words incl. synonyms.")
                put("items", buildJsonObject { put("type", "string") })
            },
        ), listOf("kind", "content", "quote"))
    }
    override val verb = Verb.MemorySave
    override val risk = Risk.Read
    override fun available(ctx: ToolContext) = memoryOn(ctx)

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // The kind string must equal a `MemoryKind` entry name exactly; any other value raises an
        // `ArgError` rather than returning a failed result.
        val kind = a.str("kind")!!.let { k ->
            MemoryKind.entries.firstOrNull { it.name == k }
                ?: throw ArgError("kind", "must be fact, preference or procedure") }
        val content = a.str("content", max = 200)!!
        val quote = a.str("quote", max = 1000)!!
        // A missing keywords argument becomes an empty list, so the loop below then checks the
        // content alone.
        val keywords = a.strList("keywords", 0, 8, 30) ?: emptyList()
        val conv = ctx.config
        val utterances = conv.utterances!!
        // The quote must be found among the recorded utterances; otherwise nothing is saved.
        if (!utterances.contains(quote))
            return fail("quote_not_from_user", Feedback.get("memory.quote_not_from_user"), false)
        // content and every keyword may only hold specifics the quote supports
        for (text in listOf(content) + keywords) {
            // A single text with unsupported specifics fails the whole save, even when the content
            // and the other keywords pass.
            if (utterances.unsupportedSpecifics(text, quote).isNotEmpty())
                return fail("content_not_from_user", Feedback.get("memory.content_not_from_user"), false)
        }
        val memory = conv.memory!!
        // The source records the trimmed quote, the conversation id, the memory store's own clock
        // and the run's origin name, which is null when there is no run spec or provenance.
        val result = memory.add(kind, content, keywords, MemorySource(
            "user_said", quote.trim(),
            conv.conversationId,
            memory.clock(), conv.runSpec?.provenance?.origin?.name))
        val change = result.getOrNull()
        // `change` is null when the add failed, so only a real change is noted.
        if (change != null) ctx.noteSaved(change)
        // Only the codes too_long, sensitive, memory_full and unavailable are mapped; every other
        // error, including one that is not a `MemoryRejected`, is rethrown.
        result.exceptionOrNull()?.let { e -> return when ((e as? MemoryRejected)?.code) {
                "too_long" -> throw ArgError("content", "must be 1-200 characters")
                "sensitive" -> fail("sensitive", Feedback.get("memory.sensitive"), false)
                "memory_full" -> fail("memory_full", Feedback.get("memory.full"), false)
                "unavailable" -> fail("memory_unavailable", Feedback.get("memory.unavailable"), false)
                else -> throw e } }
        // Reached only on success, where the added change is expected to be `Change.Added`.
        val saved = change as Change.Added
        return ok { put("id", saved.item.id); put("kind", saved.item.kind.name); put("status", saved.item.status.name) }
    }
}
