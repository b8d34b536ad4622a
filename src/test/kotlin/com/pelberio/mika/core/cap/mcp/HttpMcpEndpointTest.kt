package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.Stubs
import com.pelberio.mika.core.action.ActionExecutor
import com.pelberio.mika.core.action.ActionOutcome
import com.pelberio.mika.core.action.ActionRecorder
import com.pelberio.mika.core.action.Origin
import com.pelberio.mika.core.gate.ConfirmationGate
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink
import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Against the MCP server stand-in stubs/mcp/server.py (streamable HTTP). */
class HttpMcpEndpointTest {
    private val url = "http://127.0.0.1:${Stubs.port("stubs/mcp/server.py")}/mcp"

    @Test
    fun connectingListsTheServersToolsAndACallReturnsItsResult() = runBlocking {
        val endpoint = HttpMcpEndpoint.connect("stub", url, timeoutSec = 10).getOrThrow()
        assertEquals(listOf("add"), endpoint.tools().map { it.name })
        assertEquals(true, endpoint.tools().single().annotations.readOnlyHint)
        val result = endpoint.call("add", buildJsonObject { put("a", 2); put("b", 40) })
        assertEquals(McpResult("42"), result)
        endpoint.close()
    }

    /**
     * A server on restricted trust ("ask before each call") has each call approved first, even of its
     * read-only add, an approval letting one call through; trusting its annotations lets a read-only tool through.
     */
    @Test
    fun aRestrictedServersCallWaitsForTheUsersApprovalAndATrustedReadOnlyOneDoesNot() = runBlocking {
        val endpoint = HttpMcpEndpoint.connect("stub", url, timeoutSec = 10).getOrThrow()
        val approvals = ConfirmationGate()
        fun call(trust: McpTrust): ActionOutcome = runBlocking {
            val server = McpCapability(McpConnection(endpoint, trust = trust), "mcp_stub")
            val tools = ToolDispatcher(server.tools(), ToolConfig(capabilities = listOf(server)))
            val sink = object : RunSink { override fun event(e: RunEvent) {} }
            ActionExecutor(tools, OperationGuards(), approvals, {}, ActionRecorder(sink))
                .run(Part.ToolCall("c1", server.tools().first().name, """{"a":2,"b":40}"""), Origin.Batch(1))
        }
        assertEquals("confirmation_required", (call(McpTrust.Restricted) as ActionOutcome.Refused).code)
        approvals.approve(ConfirmationRequest(IrrevAction.order, "stub", "add", null, "stub"))
        assertTrue(call(McpTrust.Restricted) is ActionOutcome.Ran)
        // The approval let one call through; the next asks again.
        assertEquals("confirmation_required", (call(McpTrust.Restricted) as ActionOutcome.Refused).code)
        assertTrue(call(McpTrust.TrustAnnotations) is ActionOutcome.Ran)
        endpoint.close()
    }
}
