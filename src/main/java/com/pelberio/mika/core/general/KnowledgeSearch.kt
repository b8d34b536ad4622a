/*
 * Searches stored app and website knowledge by a free-text query, optionally narrowed to one kind.
 * execute checks the query length and the kind, then passes both to the shared matches helper
 * together with KNOWLEDGE_KINDS.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.knowledge.KNOWLEDGE_KINDS
import com.pelberio.mika.core.knowledge.KnowledgeIndex
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.str

internal object KnowledgeSearch : AgentTool {
    override val verb = Verb.KnowledgeSearch
    override val label = "查找 App/网站知识"
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe

    /**
     * Holds the index kinds, in KnowledgeIndex order, that are also knowledge kinds. The same list
     * gives the schema its allowed values and drives the check in execute, so the two cannot drift
     * apart.
     */
    private val KINDS = KnowledgeIndex.KINDS.filter { it in KNOWLEDGE_KINDS }

    override val def =
        ToolDef(
            name = "knowledge_search",
            description = Prompts.tool("knowledge_search"),
            properties =
                mapOf(
                    "query" to query("App or website name, alias or topic words, 1-200 characters."),
                    "kind" to str("Only this kind: app (a phone app) or site (a website).", KINDS),
                ),
            required = listOf("query"),
        )

    override fun available(context: ToolContext): Boolean = context.config.skills != null

    override suspend fun execute(
        args: Args,
        context: ToolContext,
    ): ToolExecution {
        val query = args.str("query", max = 200)!!
        // Optional: null skips the kind check and is passed to matches as is.
        val kind = args.str("kind")
        if (kind != null && kind !in KINDS) {
            throw ArgError("kind", "must be ${KINDS.joinToString(", ")}")
        }
        return matches(context, query, kind, KNOWLEDGE_KINDS)
    }
}
