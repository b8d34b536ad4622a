package com.pelberio.mika.core.trace

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.OpenAiCompatModel
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.model.StandInLlm
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.Verb
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RunTraceTest {
    /** A model call made inside a run's trace leaves a chat span with its tokens and a redacted request body. */
    @Test
    fun modelCallIsTraced() = runBlocking {
        StandInLlm().use { llm ->
            val dir = Files.createTempDirectory("traces").toFile()
            val store = TraceStore(dir, 1L shl 20)
            val trace = store.start("run-1")!!
            assertNull("one trace per run", store.start("run-1"))
            val model = OpenAiCompatModel("${llm.base}/v1", "key", "stub-chat",
                Capabilities(toolCalls = true, vision = false, contextTokens = 64_000), OkHttpClient())
            val messages = listOf(Message(Role.User, listOf(Part.Text("hi, password=hunter2")), Author.User))
            trace.modelCall(1, model, { Verb.Observe }, null, messages) { model.complete("sys", messages, emptyList()) }
            trace.event(RunEvent.TaskEnded(System.currentTimeMillis(), "succeeded"))
            store.finish(trace)
            assertFalse(store.recording("run-1"))

            val archive = store.archive("run-1")!!
            val rows = archive.rows()
            assertEquals("succeeded", rows.first().status)
            val chat = rows.single { it.name == "chat stub-chat" }
            assertEquals("ok", chat.status)
            assertTrue(chat.captured && (chat.input ?: 0) > 0)
            val body = archive.bodyPage(chat.id, limit = 65_536)!!.text
            assertTrue(body, "messages[0]" in body && "response" in body)
            assertFalse(body, "hunter2" in body)
            assertTrue(File(dir, "run-1/root.pb").isFile)
        }
    }
}
