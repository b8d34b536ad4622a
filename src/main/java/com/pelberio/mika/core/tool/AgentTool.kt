package com.pelberio.mika.core.tool

import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.risk.GateTarget

import kotlinx.serialization.json.JsonObject

/**
 * A tool Mika can run.
 */
interface AgentTool : ToolInfo {
    /** What a call with these arguments aims at; defaults to [capability]. */
    fun aimAt(o: JsonObject): String? = capability

    /**
     * The definition that [execute] arguments are validated against; [name], [description] and
     * [params] all follow it unless overridden.
     */
    val def: ToolDef

    /** The definition offered in [ctx]; defaults to [def]. */
    fun def(ctx: ToolContext): ToolDef = def

    /** Defaults to the name in [def]. */
    override val name: String get() = def.name

    val description: String get() = def.description

    /**
     * The parameters JSON schema from the spec of [def], so it changes whenever [def] does.
     */
    val params: String get() = def.spec().parametersJsonSchema

    /** Defaults to [name]. */
    val promptFile: String get() = name

    val risk: Risk

    /** Whether the tool can run in [ctx]. Defaults to true. */
    fun available(ctx: ToolContext): Boolean = true

    /** Whether the tool is offered in [ctx]; defaults to [available]. */
    fun offered(ctx: ToolContext): Boolean = available(ctx)

    val approvalRisk: com.pelberio.mika.core.action.Risk? get() = null

    val entry: Entry? get() = null

    /** May batch with its neighbours (default false). */
    override val batchable: Boolean get() = false

    /**
     * Calls run one at a time unless a tool overrides this.
     */
    val concurrency: Concurrency get() = Concurrency.Serial

    /** Runs the call with [args] already validated against [def]. */
    suspend fun execute(args: Args, ctx: ToolContext): ToolExecution

    val gateTarget: GateTarget? get() = null

    override val label: String? get() = null

    val reportsEffect: Boolean get() = false

    val wideTarget: Boolean get() = false

    override val routable: Boolean get() = false

    val offScreen: Boolean get() = false

    val logged: Boolean get() = false

    val yieldsToSteer: Boolean get() = false

    val withScreens: Boolean get() = false

    val composite: Boolean get() = false

    /** Whether a command running in the sandbox may call this tool (default false). */
    val sandboxCallable: Boolean get() = false

    /**
     * Hooks for logging and observations; by default a tool contributes nothing.
     */
    fun logTyped(o: JsonObject, r: ToolExecution): String? = null

    fun observations(
        o: JsonObject,
        r: ToolExecution,
        log: EvidenceLog,
    ): List<Observation> = emptyList()

    fun logTarget(
        o: JsonObject,
        r: ToolExecution,
        ctx: ToolContext,
    ): String? = null

    val showsScreenAfter: Boolean get() = false

    /**
     * Null by default, so the default [aimAt] also returns null.
     */
    override val capability: String? get() = null

}
