package com.pelberio.mika.core.tool

import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.verify.Evidence
import com.pelberio.mika.core.verify.EvidenceLedger
import java.time.LocalDate

/** The run's tools: what is offered to the model, and how a call reaches its tool. */
class ToolDispatcher(tools: List<AgentTool>, config: ToolConfig = ToolConfig()) {
    private val byName: Map<String, AgentTool> = tools.associateBy { it.name }
    val index = ToolIndex(tools)
    val context = ToolContext(config, index)

    fun verb(name: String?): Verb? = index.verb(name)

    val inlineScreen: Boolean get() = context.config.inlineScreen

    /** [text] in the wording of the user's side, as each of the run's capabilities words it. */
    fun userWords(text: String): String = context.config.capabilities.fold(text) { t, c -> c.userWords(t) }

    /** What the run's tools observed, for grounding and verifying the answer. */
    val ledger = EvidenceLedger()

    /** The run's current step, which the observations of its calls are booked under. */
    @Volatile var step: Int = 0

    /** The last screen a call brought back. */
    @Volatile private var lastScreen: ByteArray? = null

    /** Where the ledger stands now, to tell what a call added. */
    fun ledgerMark(): Int = ledger.size

    /** The run's evidence for a review; with [readImage], the last screen the run saw. */
    fun evidence(readImage: Boolean): Evidence = Evidence(ledger, LocalDate.now(), if (readImage) lastScreen else null)

    /** Tags of the reads the model still sees in what was last sent. */
    @Volatile var visibleObservations: Set<String> = emptySet()

    fun declaredRisk(name: String): Risk? = byName[name]?.risk

    fun approvalRisk(name: String): com.pelberio.mika.core.action.Risk? = byName[name]?.approvalRisk

    /** The specs of the tools offered now. */
    fun specs(): List<ToolSpec> = byName.values.filter { it.offered(context) }.map { it.def(context).spec() }

    /**
     * Runs [call] on its tool. An unknown tool or arguments that do not fit its schema come back as
     * a failed result the model can repair, not as an exception.
     */
    suspend fun execute(call: Part.ToolCall): ToolExecution {
        val tool = byName[call.name]?.takeIf { it.offered(context) }
            ?: return fail("unknown_tool", Feedback.format("unknown_tool", "name" to call.name))
        return try {
            val args = Args(tool.def(context), parseArgs(call.argsJson))
            tool.execute(args, context).also { r ->
                ledger.add(step, call.name, r.observations + tool.observations(args.o, r, EvidenceLog()))
                (r.image ?: r.frame ?: r.images.lastOrNull())?.let { lastScreen = it }
            }
        } catch (e: ArgError) {
            fail("invalid_argument", "${e.key}: ${e.message}")
        }
    }
}
