package com.pelberio.mika.core.remote

import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteServerTest {
    /** Records what it was asked to start; the real implementation (RemoteTaskHub) needs TaskService. */
    private class Tasks : RemoteTasks {
        val started = mutableListOf<RemoteTask>()
        override fun start(goal: String, conversation: String?, requestId: String?) = StartOutcome.Started(
            RemoteTask(requestId!!, conversation ?: RemoteTaskService.newConversation(), goal, 1L, null).also { started += it },
        )
        override fun get(id: String) = started.firstOrNull { it.id == id }
        override fun list(limit: Int) = started.take(limit)
        override fun answer(id: String, text: String) = false
        override fun steer(id: String, text: String): String? = null
        override fun cancel(id: String) = false
    }

    private val tasks = Tasks()
    private val host = RemoteHost(tasks, { "secret" }, 0, false, "1.0.0").apply { start() }
    private val http = OkHttpClient()

    @After fun stop() = host.stop()

    private fun rpc(body: String, token: String = "secret"): Pair<Int, String> =
        http.newCall(
            Request.Builder().url("http://127.0.0.1:${host.boundPort}/mcp")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json, text/event-stream")
                .post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { it.code to it.body!!.string() }

    private fun result(body: String): JsonObject =
        Json.parseToJsonElement(rpc(body).second).jsonObject.getValue("result").jsonObject

    @Test
    fun mcpClientRunsATask() {
        val init = result("""{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-03-26","capabilities":{},"clientInfo":{"name":"t","version":"1"}}}""")
        assertEquals("2025-03-26", init.getValue("protocolVersion").jsonPrimitive.content)
        assertEquals(202, rpc("""{"jsonrpc":"2.0","method":"notifications/initialized"}""").first)
        val names = result("""{"jsonrpc":"2.0","id":2,"method":"tools/list"}""").getValue("tools").jsonArray
            .map { it.jsonObject.getValue("name").jsonPrimitive.content }
        assertTrue(names.containsAll(listOf("mika_run_task", "mika_wait_task", "mika_answer", "mika_cancel_task")))
        val id = "0b7c6a52-3f44-4a8e-9a51-2f6f0d9e1c11"
        val call = result("""{"jsonrpc":"2.0","id":3,"method":"tools/call","params":{"name":"mika_run_task","arguments":{"goal":"  check the weather ","request_id":"$id"}}}""")
        assertEquals("false", call.getValue("isError").jsonPrimitive.content)
        val task = call.getValue("structuredContent").jsonObject
        assertEquals(id, task.getValue("task_id").jsonPrimitive.content)
        assertEquals("starting", task.getValue("status").jsonPrimitive.content)
        assertEquals("check the weather", tasks.started.single().goal)
        // The REST side finds the same task by its id.
        val rest = http.newCall(
            Request.Builder().url("http://127.0.0.1:${host.boundPort}/api/v1/tasks/$id").header("Authorization", "Bearer secret").build(),
        ).execute().use { it.code }
        assertEquals(200, rest)
    }

    /** A wrong token is refused before any tool runs; only private peers are admitted. */
    @Test
    fun strangersAreRefused() {
        val (code, _) = rpc("""{"jsonrpc":"2.0","id":1,"method":"tools/call","params":{"name":"mika_run_task","arguments":{"goal":"x"}}}""", token = "guess")
        assertEquals(401, code)
        assertTrue(tasks.started.isEmpty())
        // 203.0.113.0/24 is the documentation range: a public address no one is reached at.
        assertFalse(RemoteAccess.privateAddress(InetAddress.getByName("203.0.113.7")))
        assertTrue(RemoteAccess.privateAddress(InetAddress.getByName("192.168.1.20")))
        assertTrue(RemoteAccess.privateAddress(InetAddress.getByName("fd12::1")))
    }
}
