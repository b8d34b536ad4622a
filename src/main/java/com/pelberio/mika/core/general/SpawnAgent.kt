/*
 * Runs a bounded child agent as a tool call. It builds an unattended child RunSpec from the
 * current run in ctx.config, hands it to the child host, and returns the child's clipped output.
 * available gates the tool on both the host and the parent spec being present, and execute checks
 * them again before doing anything else. Step and result-length arguments are never rejected for
 * range; they are clamped to fixed bounds. The child's text is returned both as JSON content and
 * as an untrusted Reply observation.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.child.ChildPhase
import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.str

import java.util.UUID

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// 子 agent：以唯讀受限 targetSet 與步數預算跑一段短任務。
// 工具透過 ctx.config 取得目前 run。
object SpawnAgent : AgentTool {
    override val verb = Verb.SpawnAgent
    override val risk = Risk.Write
    override val offScreen = true
    /**
     * The numbers passed to Prompts.tool are literals equal to the constants below, so the prompt
     * text does not change when a constant changes.
     */
    override val def = ToolDef(
        name = "spawn_agent",
        description = Prompts.tool(
            "spawn_agent",
            "steps" to 15, "maxSteps" to 40, "chars" to 4000, "maxChars" to 8000,
        ),
        properties = mapOf(
            "goal" to str("A bounded research question for the child agent, using web and sandbox reads only."),
            "format" to str("Optional output format.", listOf("text", "json")),
            "maxSteps" to int("Optional step budget for the child, 1-$MAX_STEPS (default $DEFAULT_STEPS); larger values are lowered to $MAX_STEPS.", 1),
            "maxResultChars" to int("Optional length limit of the returned result in characters, $MIN_RESULT_CHARS-$MAX_RESULT_CHARS (default $DEFAULT_RESULT_CHARS); values outside are moved into range.", 1),
        ),
        required = listOf("goal"),
    )

    const val DEFAULT_STEPS = 15
    const val MAX_STEPS = 40
    const val DEFAULT_RESULT_CHARS = 4000
    const val MIN_RESULT_CHARS = 500
    const val MAX_RESULT_CHARS = 8000

    /**
     * Both the child host and the parent RunSpec must be set, since execute throws
     * IllegalStateException through error() if either is missing.
     */
    override fun available(ctx: ToolContext): Boolean = ctx.config.childHost != null && ctx.config.runSpec != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val parent = ctx.config.runSpec ?: error("no parent RunSpec")
        val host = ctx.config.childHost ?: error("no child host")

        val goal = a.str("goal", max = 4000)!!
        val format = a.str("format") // 格式合約（json 等），傳給子 agent
        // Bounds are passed as the full Int range so a.int does not reject out-of-range values,
        // and coerceIn then clamps them: 0 becomes 1, 100 becomes 40, and an absent value gives
        // 15.
        val steps = (a.int("maxSteps", Int.MIN_VALUE, Int.MAX_VALUE) ?: DEFAULT_STEPS).coerceIn(1, MAX_STEPS)
        // Same clamping for the result length: 100 becomes 500, 9000 becomes 8000, and an absent
        // value gives 4000.
        val resultChars = (a.int("maxResultChars", Int.MIN_VALUE, Int.MAX_VALUE) ?: DEFAULT_RESULT_CHARS).coerceIn(MIN_RESULT_CHARS, MAX_RESULT_CHARS)

        // 子 Spec：無人值守、以父線程為 parent、targetSet 限 web 與 sandbox。
        val spec = RunSpec(
            id = RunId(UUID.randomUUID().toString()),
            goal = goal,
            threadId = parent.threadId,
            provenance = RunProvenance(RunOrigin.Child, Attendance.Unattended),
            targetSet = setOf("web", "sandbox"),
            reflect = true,
            parent = parent.id,
            maxSteps = steps,
        )
        // Without a format argument, the child is asked for text.
        val result = host.spawn(spec, format ?: "text")
        // 這裡把子產出夾到 resultChars 上限。
        val clipped = result.text.take(resultChars)

        return ToolExecution(
            content = buildJsonObject {
                // ok is true only for ChildPhase.Completed, while status reports any phase name in
                // lowercase.
                put("ok", result.phase == ChildPhase.Completed)
                put("childRunId", result.id.value)
                put("status", result.phase.name.lowercase())
                put("maxSteps", steps)
                put("result", Untrusted.wrap(clipped))
                // Compares against the unclipped text. A 6000-char result with resultChars 4000
                // returns 4000 chars, plus truncated true and fullLength 6000.
                if (result.text.length > resultChars) {
                    put("truncated", true)
                    put("fullLength", result.text.length)
                }
            },
            observations = listOf(
                // 子 agent 的產出是從 web 來的 → untrusted
                Observation(ObsKind.Reply, clipped, "child", trust = Trust.Untrusted),
            ),
        )
    }
}
