package com.pelberio.mika.chat

import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.StopReason
import com.pelberio.mika.core.model.ToolSpec
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Naming a new conversation through the models the task service hands over. */
class ConversationTitlerTest {
    private val store = ConversationStore(Files.createTempDirectory("titles").toFile())
    private val asked = mutableListOf<String>()

    private fun model(reply: () -> String) = object : ChatModel {
        override val name = "stand-in"
        override val capabilities = Capabilities(toolCalls = false, vision = false, contextTokens = 8_000)
        override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply {
            asked += (messages.single().parts.single() as Part.Text).text
            return ModelReply(listOf(Part.Text(reply())), StopReason.EndTurn, null)
        }
    }

    @Test
    fun aFailingLightModelHandsOverToTheMainOne() = runBlocking {
        val light = model { throw IOException("offline") }
        val main = model { "\"Table for two in Oslo\"\nextra words" }
        ConversationTitler.ensure(store, "c1", "Book a table for two in Oslo tonight") { listOf(light, main) }
        assertEquals("Table for two in Oslo", store.title("c1"))
        assertEquals(2, asked.size)
    }

    @Test
    fun aNamedOrAlreadyStartedConversationIsLeftAlone() = runBlocking {
        store.rename("named", "Mine")
        store.append("started", Turn("earlier", "", "done"))
        val any = model { "Generated" }
        ConversationTitler.ensure(store, "named", "hello") { listOf(any) }
        ConversationTitler.ensure(store, "started", "hello") { listOf(any) }
        assertEquals("Mine", store.title("named"))
        assertNull(store.title("started"))
        assertEquals(emptyList<String>(), asked)
    }
}
