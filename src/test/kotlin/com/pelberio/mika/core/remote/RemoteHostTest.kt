package com.pelberio.mika.core.remote

import com.pelberio.mika.core.cap.mcp.HttpMcpEndpoint
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's MCP server, driven by the app's own streamable-HTTP MCP client. */
class RemoteHostTest {
    private val started = mutableListOf<String>()
    private val tasks = object : RemoteTasks {
        override fun start(goal: String, conversation: String?, requestId: String?): StartOutcome {
            started += goal
            return StartOutcome.Started(RemoteTask(requestId ?: "t1", "mcp-c", goal, 0L, null))
        }
        override fun get(id: String): RemoteTask? = null
        override fun list(limit: Int): List<RemoteTask> = emptyList()
        override fun answer(id: String, text: String) = false
        override fun steer(id: String, text: String): String? = null
        override fun cancel(id: String) = false
    }
    private val host = RemoteHost(tasks, { "secret-token" }, 0, false, "1.0.0").apply { start() }
    private val url get() = "http://127.0.0.1:${host.boundPort}/mcp"

    @After fun stop() = host.stop()

    @Test
    fun theServerAnswersWithTheBearerTokenAndRunsATaskTool() = runBlocking {
        val client = HttpMcpEndpoint.connect("mika", url, headers = mapOf("Authorization" to "Bearer secret-token"), timeoutSec = 10)
            .getOrThrow()
        assertTrue(client.tools().any { it.name == "mika_run_task" })
        val result = client.call("mika_run_task", buildJsonObject { put("goal", "open the calendar") })
        assertFalse(result.isError)
        assertTrue(result.text, "\"status\":\"starting\"" in result.text)
        assertEquals(listOf("open the calendar"), started)
    }

    @Test
    fun theServerRefusesWithoutTheToken() = runBlocking {
        val wrong = HttpMcpEndpoint.connect("mika", url, headers = mapOf("Authorization" to "Bearer guess"), timeoutSec = 10)
        assertTrue(wrong.isFailure)
        assertTrue(HttpMcpEndpoint.connect("mika", url, timeoutSec = 10).isFailure)
    }
}
