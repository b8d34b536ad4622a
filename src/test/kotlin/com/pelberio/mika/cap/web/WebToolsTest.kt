package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.Tabs
import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.core.uistate.Surface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = WebTestApp::class)
class WebToolsTest {
    @Before
    fun setUp() = Dispatchers.setMain(Dispatchers.Unconfined)

    @After
    fun tearDown() = Dispatchers.resetMain()

    private fun args(vararg kv: Pair<String, String>) =
        Args(Tabs.def, JsonObject(kv.associate { it.first to JsonPrimitive(it.second) }))

    @Test
    fun theTabsToolListsTheRunsTabsAndBringsOneToTheFront() = runBlocking {
        val stack = WebStack.create(RuntimeEnvironment.getApplication(), "task", 400, 800, 160, keeper = null)
        val first = stack.pool.open("task", "https://a.example.org/")
        val second = stack.pool.open("task", "https://b.example.org/")
        val web = object : Capability {
            override val id = "web"
            override fun tools() = emptyList<AgentTool>()
            override fun status() = CapabilityStatus.Available
            override val surface = Surface("web", "the page", stack.screen)
        }
        val ctx = ToolContext(ToolConfig(capabilities = listOf(web)), ToolIndex(emptyList()))

        val listed = Tabs.execute(args("action" to "list"), ctx).content["tabs"] as JsonArray
        assertEquals(listOf(first.id, second.id), listed.map { (it as JsonObject)["tabId"]!!.jsonPrimitive.content })
        assertEquals(listOf(false, true), listed.map { (it as JsonObject)["current"]!!.jsonPrimitive.boolean })

        Tabs.execute(args("action" to "switch", "tabId" to first.id), ctx)
        assertSame(first, stack.pool.current("task"))
        stack.close()
    }
}
