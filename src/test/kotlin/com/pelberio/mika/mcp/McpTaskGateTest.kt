package com.pelberio.mika.mcp

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.remote.RemoteHost
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TaskService
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class McpTaskGateTest {
    private val app: MikaApp = ApplicationProvider.getApplicationContext()
    private val host = RemoteHost(app.remoteTasks, { "secret" }, 0, false, "1.0.0").apply { start() }

    @After fun stop() = host.stop()

    private fun call(tool: String, args: String, token: String? = "secret"): Pair<Int, String> = OkHttpClient().newCall(
        Request.Builder().url("http://127.0.0.1:${host.boundPort}/mcp")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .post("""{"jsonrpc":"2.0","id":1,"method":"tools/call","params":{"name":"$tool","arguments":$args}}"""
                .toRequestBody("application/json".toMediaType())).build(),
    ).execute().use { it.code to it.body!!.string() }

    private fun task(body: String): JsonObject =
        Json.parseToJsonElement(body).jsonObject.getValue("result").jsonObject.getValue("structuredContent").jsonObject

    /** A task handed over MCP reaches TaskService's licence gate, is refused there, and the refusal is what the client reads back. */
    @Test
    fun aTaskSubmittedOverMcpIsRefusedAtTheLicenceGate() {
        assertEquals(401, call("mika_run_task", """{"goal":"x"}""", token = null).first)
        val started = task(call("mika_run_task", """{"goal":"check the weather"}""").second)
        val id = started.getValue("task_id").jsonPrimitive.content
        val start = shadowOf(app).nextStartedService
        assertEquals(TaskService.ACTION_START_MCP, start.action)
        Robolectric.buildService(TaskService::class.java, start).create().startCommand(0, 1)

        val status = task(call("mika_task_status", """{"task_id":"$id"}""").second)
        assertEquals(status.toString(), "failed", status.getValue("status").jsonPrimitive.content)
        assertTrue(status.toString(), tr(R.string.license_required_outcome) in status.toString())
        val conversation = started.getValue("conversation").jsonPrimitive.content
        assertEquals(tr(R.string.license_required_outcome), ConversationStore.shared(app).turns(conversation).single().outcome)
        assertTrue(app.taskState.runs.value.isEmpty())
    }
}
