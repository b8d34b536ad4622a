package com.pelberio.mika.mcp

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.Stubs
import com.pelberio.mika.TestKeyStore
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.McpScreen
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The relay from the computer-access page, through the relay gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class RelayGatewayTest {
    @get:Rule val rule = createComposeRule()
    private val app: MikaApp = ApplicationProvider.getApplicationContext()
    private val gateway = Stubs.relayGateway()

    init { TestKeyStore.install() }

    /** The computer's MCP call through the gateway; its JSON-RPC result. */
    private fun mcp(method: String, params: String): JsonObject = OkHttpClient().newCall(
        Request.Builder().url("$gateway/mcp").header("Authorization", "Bearer ${app.mcp.settings.token()}")
            .post("""{"jsonrpc":"2.0","id":1,"method":"$method","params":$params}""".toRequestBody("application/json".toMediaType())).build(),
    ).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject.getValue("result").jsonObject }

    private fun task(name: String, args: String) = mcp("tools/call", """{"name":"$name","arguments":$args}""").getValue("structuredContent").jsonObject

    @Test
    fun pairedFromThePageWithDeviceAccessATaskThroughTheGatewayIsRefusedAtTheLicenceGate() {
        rule.setContent { MikaTheme { McpScreen(app.mcp) {} } }
        rule.onNodeWithTag("computer-mcp").performClick()
        rule.onNodeWithTag("computer-remote").performClick()
        rule.onNodeWithTag("relay-gateway").performTextInput(gateway)
        rule.onNodeWithTag("relay-code").performTextInput("not-the-code")
        rule.onNodeWithText(tr(R.string.relay_pair)).performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(tr(R.string.relay_failed))).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("relay-code").performTextReplacement(Stubs.RELAY_CODE)
        rule.onNodeWithText(tr(R.string.relay_pair)).performScrollTo().performClick()
        rule.waitUntil(10_000) { app.mcp.relaySettings.config.value.paired }

        rule.onNode(hasContentDescription(tr(R.string.relay_enable)), useUnmergedTree = true).performScrollTo().performTouchInput { click() }
        rule.waitUntil(10_000) { app.mcp.relaySettings.config.value.enabled }
        rule.onNodeWithTag("relay-device-access").performScrollTo().performClick()
        rule.waitUntil(10_000) { app.mcp.relaySettings.config.value.deviceAccess }
        // The computer-access service the runtime started keeps the link up.
        val service = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == McpService::class.java.name }
        Robolectric.buildService(McpService::class.java, service).create().startCommand(0, 1)
        rule.waitUntil(10_000) { app.mcp.relayState.value == RelayState.Online }

        val tools = mcp("tools/list", "{}").toString()
        assertTrue(tools, "mika_device_state" in tools)
        val id = task("mika_run_task", """{"goal":"check the weather"}""").getValue("task_id").jsonPrimitive.content
        val start = shadowOf(app).nextStartedService
        assertEquals(TaskService.ACTION_START_MCP, start.action)
        Robolectric.buildService(TaskService::class.java, start).create().startCommand(0, 1)
        val status = task("mika_task_status", """{"task_id":"$id"}""")
        assertEquals(status.toString(), "failed", status.getValue("status").jsonPrimitive.content)
        assertTrue(status.toString(), tr(R.string.license_required_outcome) in status.toString())
    }
}
