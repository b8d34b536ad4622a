package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.tool.AgentTool

// A built MCP tool together with the reason assembly failed, if it did.
data class McpToolAssembly(
  val tool: AgentTool,
  val failure: String?,
)
