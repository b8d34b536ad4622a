package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.Stubs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test

/** Against the MCP server stand-in stubs/mcp/server.py (streamable HTTP). */
class HttpMcpEndpointTest {
    @Test
    fun connectingListsTheServersToolsAndACallReturnsItsResult() = runBlocking {
        val url = "http://127.0.0.1:${Stubs.port("stubs/mcp/server.py")}/mcp"
        val endpoint = HttpMcpEndpoint.connect("stub", url, timeoutSec = 10).getOrThrow()
        assertEquals(listOf("add"), endpoint.tools().map { it.name })
        assertEquals(true, endpoint.tools().single().annotations.readOnlyHint)
        val result = endpoint.call("add", buildJsonObject { put("a", 2); put("b", 40) })
        assertEquals(McpResult("42"), result)
        endpoint.close()
    }
}
