package com.pelberio.mika.settings

import android.app.Application
import android.content.Context
import com.pelberio.mika.Stubs
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolIndex
import javax.crypto.KeyGenerator
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Against the MCP server stand-in stubs/mcp/server.py. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class McpServerStoreTest {
    private val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    private val store = McpServerStore(
        RuntimeEnvironment.getApplication().getSharedPreferences("mcp_test", Context.MODE_PRIVATE),
        AesGcmKeyCipher { key },
    )
    private val url = "http://127.0.0.1:${Stubs.port("stubs/mcp/server.py")}/mcp"

    @Test
    fun anAddedServerIsTestedAndItsToolsCounted() = runBlocking {
        val config = store.add(McpServerConfig(name = "calc", url = url, allowLocalHttp = true), "tok").getOrThrow()
        assertEquals(1, store.testConnection(config).getOrThrow())
        assertEquals(McpHealth.Connected(1), store.health.value[config.id])
    }

    @Test
    fun aServersToolRunsForTheAgentThroughItsCapability() = runBlocking {
        store.add(McpServerConfig(id = "calc", name = "calc", url = url, allowLocalHttp = true), null).getOrThrow()
        val tool = store.capabilities().single().tools().single()
        assertEquals("mcp_calc__add", tool.name)
        val args = buildJsonObject { put("a", 2); put("b", 40) }
        val out = tool.execute(Args(tool.def, args), ToolContext(ToolConfig(), ToolIndex(emptyList())))
        assertTrue(out.content.toString(), "42" in out.content["text"].toString())
    }

    @Test
    fun plainHttpIsRefusedUnlessLocalHttpIsAllowed() {
        val refused = store.add(McpServerConfig(name = "calc", url = url), null)
        assertTrue(refused.isFailure)
        assertTrue(store.servers.value.isEmpty())
    }
}
