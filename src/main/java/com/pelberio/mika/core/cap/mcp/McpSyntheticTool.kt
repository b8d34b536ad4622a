/*
 * Adapts one MCP server tool into a model-callable AgentTool with fixed flags: a read-level
 * interaction that runs off-screen and is not logged. On execution, mcpExecution receives the
 * server id, budget, optional result store, preview size and store name, plus a lambda that
 * forwards the arguments to the injected call.
 */
package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb

import kotlinx.serialization.json.JsonObject

// One MCP server tool as a model-callable AgentTool, tagged with its capability.
internal class McpSyntheticTool(
  override val capability: String,
  private val serverId: String,
  override val def: ToolDef,
  private val budget: McpBudget,
  private val resultStore: McpResultStore?,
  private val previewChars: Int,
  private val storeName: String,
  private val call: suspend (JsonObject) -> McpResult,
) : AgentTool {
  override val verb: Verb = Verb.Interact
  override val risk: Risk = Risk.Read
  /**
   * Written fully qualified because the imported Risk on the line above is the tool-package type
   * of the same simple name.
   */
  override val approvalRisk: com.pelberio.mika.core.action.Risk =
    com.pelberio.mika.core.action.Risk(ActionRisk.Read)
  override val offScreen: Boolean = true
  override val logged: Boolean = false

  /**
   * The lambda defers the call until mcpExecution invokes it, and passes args.o unchanged as the
   * JSON object.
   */
  override suspend fun execute(args: Args, context: ToolContext): ToolExecution =
    mcpExecution(capability, serverId, storeName, budget, 0L, resultStore, previewChars) { call(args.o) }
}
