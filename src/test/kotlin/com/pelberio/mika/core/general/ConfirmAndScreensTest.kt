package com.pelberio.mika.core.general

import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.OpenAiCompatModel
import com.pelberio.mika.core.model.StandInLlm
import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.core.userscreen.UserScreenSource
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** General tools run by the agent loop against the stand-in LLM, which calls the tool lines of the goal. */
class ConfirmAndScreensTest {
    private fun model() = OpenAiCompatModel("${llm.base}/v1", "sk-test", "stub-chat",
        Capabilities(toolCalls = true, vision = false, contextTokens = 32_000), OkHttpClient())

    private suspend fun run(goal: String, config: ToolConfig = ToolConfig()) =
        AgentLoop(model(), ToolDispatcher(GeneralGroup.tools, config)).run(RunSpec(RunId("r1"), goal), RunInbox())

    @Test
    fun anOrderWaitsForTheUsersApprovalAndAPaymentIsHandedOverWithItsDetails() = runBlocking {
        val order = """request_confirmation {"action":"order","target":"Bakery","content":"2 loaves","amount":"€4.20","app":"Shop"}"""
        assertEquals(TaskState.WaitingConfirmation(ConfirmationRequest(IrrevAction.order, "Bakery", "2 loaves", "€4.20", "Shop")),
            run("Order bread\n$order"))

        val pay = """request_confirmation {"action":"pay","target":"Bakery","content":"2 loaves","amount":"€4.20","app":"Shop"}"""
        val handover = """hand_to_user {"reason":"payment","message":"Please pay"}"""
        assertEquals(TaskState.WaitingTakeover("payment", "Please pay", "2 loaves", "€4.20", null),
            run("Pay for bread\n$pay\n$handover"))
    }

    @Test
    fun viewUserScreenReadsTheSharedScreensTextLayer() = runBlocking {
        val screens = object : UserScreenSource {
            override suspend fun screen(id: String) =
                UserScreen(id, "Maps", "com.maps", 0, false, listOf(UserScreen.Line(10, 20, "Café Nord 4.5★"))).takeIf { id == "s1" }
            override suspend fun image(id: String): ByteArray? = null
        }
        val goal = UserScreenMessage.compose("s1", "Which café is this?") + "\nview_user_screen {\"id\":\"s1\"}"
        val end = run(goal, ToolConfig(runSpec = RunSpec(RunId("r1"), goal), userScreens = screens))
        val answer = (end as TaskState.Succeeded).answer
        assertTrue(answer, answer.contains("(10,20) Café Nord 4.5★") && answer.contains("\"app\":\"Maps\""))
    }

    companion object {
        private val llm = StandInLlm()

        @AfterClass @JvmStatic
        fun stop() = llm.close()
    }
}
