package com.pelberio.mika.chat

import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.OpenAiCompatModel
import com.pelberio.mika.core.model.StandInLlm
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Naming a new conversation through the models the task service hands over (the stand-in LLM server). */
class ConversationTitlerTest {
    companion object {
        private val llm = StandInLlm()
        private val http = OkHttpClient()

        @JvmStatic @AfterClass fun stop() = llm.close()
    }

    private val store = ConversationStore(Files.createTempDirectory("titles").toFile())
    private var built = 0

    private fun model(key: String): ChatModel {
        built++
        return OpenAiCompatModel("${llm.base}/v1", key, "stub-chat", Capabilities(false, false, 8_000), http)
    }

    @Test
    fun aFailingLightModelHandsOverToTheMainOne() = runBlocking {
        // The stand-in refuses keys starting with "bad" (401) and echoes the message otherwise.
        ConversationTitler.ensure(store, "c1", "Book a table") { listOf(model("bad-key"), model("key")) }
        assertEquals("You said: Book a table", store.title("c1"))
    }

    @Test
    fun aNamedOrAlreadyStartedConversationIsLeftAlone() = runBlocking {
        store.rename("named", "Mine")
        store.append("started", Turn("earlier", "", "done"))
        ConversationTitler.ensure(store, "named", "hello") { listOf(model("key")) }
        ConversationTitler.ensure(store, "started", "hello") { listOf(model("key")) }
        assertEquals("Mine", store.title("named"))
        assertNull(store.title("started"))
        assertEquals(0, built)
    }
}
