package com.pelberio.mika.core.general

import com.pelberio.mika.core.memory.MemoryStatus
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.ok
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** `memory_search` - finds the user's active memories whose content or keywords match the query. */
internal object MemorySearch : AgentTool {
    override val verb = Verb.MemorySearch
    override val label = "查找记忆"
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe
    override val def = ToolDef(
        "memory_search",
        Prompts.tool("memory_search"),
        mapOf("query" to query("A word or phrase about the user, 1-200 characters.")),
        required = listOf("query"),
    )

    override fun available(ctx: ToolContext) = memoryOn(ctx)

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val q = a.str("query", max = 200)!!.trim()
        // Pending memories still wait for the user's approval, so only active ones are found.
        val found = ctx.config.memory!!.items.value.filter { item ->
            item.status == MemoryStatus.active &&
                (item.content.contains(q, true) || item.keywords.any { it.contains(q, true) || q.contains(it, true) })
        }.take(MAX_MATCHES)
        return ok { put("matches", JsonArray(found.map { item ->
            buildJsonObject { put("id", item.id); put("kind", item.kind.name); put("content", item.content) } })) }
    }

    private const val MAX_MATCHES = 20
}
