/*
 * Defines an agent tool, offered only when a skills catalog is configured, that reads one required
 * query argument and passes it to matches with null as the third argument and the SKILL_KINDS set.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.knowledge.SKILL_KINDS
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb

/**
 * Searches the skill catalog for skills matching a query.
 */
internal object SkillSearch : AgentTool {
    override val verb = Verb.SkillSearch
    override val label = "查找技能"
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe
    override val def = ToolDef(
        "skill_search",
        Prompts.tool("skill_search"),
        mapOf("query" to query("Words for the kind of task, 1-200 characters.")),
        required = listOf("query"),
    )

    /**
     * Gating on config.skills lets the tool be hidden when no catalog is configured.
     */
    override fun available(ctx: ToolContext) = ctx.config.skills != null

    /**
     * The max of 200 mirrors the 1-200 character limit stated in the query description, and the !!
     * relies on query being listed as required.
     */
    override suspend fun execute(arguments: Args, ctx: ToolContext): ToolExecution =
        matches(ctx, arguments.str("query", max = 200)!!, null, SKILL_KINDS)
}
