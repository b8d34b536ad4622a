package com.pelberio.mika.core.model

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ModelClientsTest {
    companion object {
        private val llm = StandInLlm()
        private val http = OkHttpClient()
        private val caps = Capabilities(toolCalls = true, vision = false, contextTokens = 64_000)

        @JvmStatic @AfterClass fun stop() = llm.close()
    }

    private val weather = ToolSpec("get_weather", "Weather of a city", """{"type":"object","properties":{"city":{"type":"string"}}}""")

    /** Turn 1 asks for the tool named in the message; turn 2, with its result, streams the answer. */
    private fun streamsToolCallThenText(model: StreamingChatModel) = runBlocking {
        val user = Message(Role.User, listOf(Part.Text("Look it up:\nget_weather {\"city\": \"Paris\"}")), Author.User)
        val first = model.completeStreaming("sys", listOf(user), listOf(weather)) {}
        val call = first.parts.filterIsInstance<Part.ToolCall>().single()
        assertEquals("get_weather", call.name)
        assertEquals("Paris", kotlinx.serialization.json.Json.parseToJsonElement(call.argsJson)
            .let { (it as kotlinx.serialization.json.JsonObject)["city"].toString().trim('"') })
        assertEquals(StopReason.ToolUse, first.stopReason)

        val seen = mutableListOf<String>()
        val history = listOf(
            user,
            Message(Role.Assistant, first.parts, Author.Mika),
            Message(Role.Tool, listOf(Part.ToolResult(call.id, "sunny", false)), Author.Mika),
        )
        val second = model.completeStreaming("sys", history, listOf(weather)) { seen += it }
        val text = second.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
        assertEquals("Done. get_weather: sunny", text)
        assertEquals(StopReason.EndTurn, second.stopReason)
        assertTrue("streamed in pieces: $seen", seen.size > 1 && seen.last() == text)
        assertTrue(second.usage!!.inputTokens > 0)
    }

    @Test fun openAiCompatible() = streamsToolCallThenText(OpenAiCompatModel("${llm.base}/v1", "key", "stub-chat", caps, http))

    @Test fun responses() = streamsToolCallThenText(ResponsesModel("${llm.base}/v1", BearerToken.fixed("key"), "stub-chat", caps, http))

    @Test fun anthropic() = streamsToolCallThenText(AnthropicModel(llm.base, "key", "stub-chat", caps, http))

    @Test fun gemini() = streamsToolCallThenText(GeminiModel(llm.base, "key", "stub-chat", caps, http))

    @Test fun errorReplies() = runBlocking {
        val hi = listOf(Message(Role.User, listOf(Part.Text("hi")), Author.User))
        try {
            OpenAiCompatModel("${llm.base}/v1", "bad-key", "stub-chat", caps, http).completeStreaming("", hi, emptyList()) {}
            fail("401 must fail")
        } catch (e: ModelError.Auth) {
        }
        val busy = AnthropicModel(llm.base, "busy-1-anthropic", "stub-chat", caps, http)
        try {
            busy.complete("", hi, emptyList())
            fail("429 must fail")
        } catch (e: ModelError.RateLimited) {
            assertEquals(0L, e.retryAfterMs)
        }
        assertEquals("You said: hi", (busy.complete("", hi, emptyList()).parts.single() as Part.Text).text)
        // A rejected sign-in token is refreshed once and the call goes through.
        val token = object : BearerToken {
            override val refreshable = true
            override suspend fun get(refresh: Boolean) = if (refresh) "fresh" else "bad-expired"
        }
        val reply = ResponsesModel("${llm.base}/v1", token, "stub-chat", caps, http).complete("", hi, emptyList())
        assertEquals("You said: hi", (reply.parts.single() as Part.Text).text)
    }

    @Test fun listsModels() = runBlocking {
        val catalog = ModelCatalog(http)
        for (result in listOf(
            catalog.openAiCompat("${llm.base}/v1", "key"),
            catalog.anthropic(llm.base, "key"),
            catalog.gemini(llm.base, "key"),
        )) {
            assertEquals(listOf("stub-chat", "stub-vision"), (result as ModelListResult.Ok).models.map { it.id })
        }
    }
}
