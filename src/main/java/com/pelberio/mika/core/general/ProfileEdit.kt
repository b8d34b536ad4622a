package com.pelberio.mika.core.general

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
import kotlinx.serialization.json.put

/** `profile_edit` - changes or removes one of the facts and preferences kept about the user, the
 *  profile memory_save writes and the Memory page shows. Available only when memory is on. The quote
 *  must be something the user said, and a new content must not hold specifics it does not support;
 *  a changed memory keeps what it was, which the Memory page shows. */
internal object ProfileEdit : AgentTool {
    override val verb = Verb.ProfileEdit
    override val label = "改记忆"
    override val risk = Risk.Read
    override val def = ToolDef(
        "profile_edit", Prompts.tool("profile_edit"),
        mapOf(
            "id" to str("The id of the fact or preference, from memory_search."),
            "action" to str("change = replace what it says, remove = forget it.", listOf("change", "remove")),
            "content" to str("With change: the new content, one sentence in the third person, at most 200 characters."),
            "quote" to str("The user's exact words asking for this."),
        ),
        listOf("id", "action", "quote"),
    )

    override fun available(ctx: ToolContext) = memoryOn(ctx)

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val id = a.str("id", max = 100)!!.trim()
        val action = a.str("action")!!
        if (action != "change" && action != "remove") throw ArgError("action", "must be change or remove")
        val content = if (action == "change") a.str("content", max = 200) ?: throw ArgError("content", "required to change") else null
        val quote = a.str("quote", max = 1000)!!
        val conv = ctx.config
        val utterances = conv.utterances!!
        if (!utterances.contains(quote))
            return fail("quote_not_from_user", Feedback.get("memory.quote_not_from_user"), false)
        val memory = conv.memory!!
        // Procedures say how a kind of task is done, not who the user is.
        if (memory.items.value.none { it.id == id && it.kind != MemoryKind.procedure })
            return fail("not_found", Feedback.get("memory.not_found"))
        if (content == null) {
            memory.remove(id)
            return ok { put("id", id); put("removed", true) }
        }
        if (utterances.unsupportedSpecifics(content, quote).isNotEmpty())
            return fail("content_not_from_user", Feedback.get("memory.content_not_from_user"), false)
        val source = MemorySource("user_said", quote.trim(), conv.conversationId, memory.clock(), conv.runSpec?.provenance?.origin?.name)
        val changed = memory.update(id) { it.copy(content = content, source = source, replaces = it.content) }
        changed.exceptionOrNull()?.let { e -> return when ((e as? MemoryRejected)?.code) {
                "too_long" -> throw ArgError("content", "must be 1-200 characters")
                "sensitive" -> fail("sensitive", Feedback.get("memory.sensitive"), false)
                "unavailable" -> fail("memory_unavailable", Feedback.get("memory.unavailable"), false)
                else -> throw e } }
        return ok { put("id", id); put("content", changed.getOrThrow().content) }
    }
}
