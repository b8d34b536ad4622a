package com.pelberio.mika.core.cap.mcp

/**
 * Complete MCP contract for one connected server: the endpoint plus the result store, cost limit,
 * preview size, trust level and tool allow-list applied to it.
 */
data class McpConnection(
    val endpoint: McpEndpoint,
    val resultStore: McpResultStore? = null,
    val maxCostUnits: Long? = null,
    val previewChars: Int = 4000,
    val trust: McpTrust = McpTrust.Restricted,
    val allowedTools: Set<String>? = null,
) {
    /**
     * previewChars must be positive; maxCostUnits may be null, but otherwise only zero and above
     * are accepted.
     */
    init {
        require(previewChars > 0 && (maxCostUnits == null || maxCostUnits >= 0L))
    }
}
