package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.run.RunEventBus
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunSpec

/** Starts runs that came in over MCP. */
interface McpTaskHost {
    fun submit(spec: RunSpec): McpTaskLink
}

/** A submitted MCP run: its id, the bus its events arrive on, and how to stop it. */
class McpTaskLink(val id: RunId, val bus: RunEventBus, val cancel: () -> Unit)
