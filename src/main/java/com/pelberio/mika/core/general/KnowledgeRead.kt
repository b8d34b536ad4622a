/*
 * Reads one stored app or website knowledge entry by name, optionally narrowed by file_path.
 * execute has no logic of its own: it hands the arguments to the shared read helper, limited to
 * KNOWLEDGE_KINDS. The tool is offered only while skills are configured.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.knowledge.KNOWLEDGE_KINDS
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.str

internal object KnowledgeRead : AgentTool {
    override val verb = Verb.KnowledgeRead
    override val label = "查看 App/网站知识"
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe

    override val def =
        ToolDef(
            name = "knowledge_read",
            description = Prompts.tool("knowledge_read"),
            properties =
                mapOf(
                    "name" to str("Name from knowledge_search or from the knowledge given to you, optionally as app:<name> or site:<domain>."),
                    "file_path" to FILE_PATH,
                ),
            required = listOf("name"),
        )

    /**
     * Hidden when context.config.skills is null, the same condition as KnowledgeSearch, whose
     * results supply the names this tool reads.
     */
    override fun available(context: ToolContext): Boolean = context.config.skills != null

    override suspend fun execute(
        args: Args,
        context: ToolContext,
    ): ToolExecution = read(args, context, KNOWLEDGE_KINDS)
}
