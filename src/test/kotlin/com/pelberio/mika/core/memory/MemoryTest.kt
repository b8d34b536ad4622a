package com.pelberio.mika.core.memory

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.Stubs
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.general.MemorySave
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.OpenAiCompatModel
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.ui.wipeMemory
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = MemoryTest.App::class)
class MemoryTest {
    class App : Application(), ConversationStore.Owner {
        override val conversations by lazy { ConversationStore(this) }
    }

    private val file = File(Files.createTempDirectory("memory").toFile(), "memories.json")
    private val store = MemoryStore(file)
    private val said = Utterances(listOf("以后点外卖都不要放香菜", "我住 5 号楼"))

    private fun save(kind: String, content: String, quote: String) = runBlocking {
        val tools = ToolDispatcher(listOf(MemorySave), ToolConfig(conversationId = "c1", utterances = said, memory = store))
        val args = """{"kind":"$kind","content":"$content","quote":"$quote"}"""
        tools.execute(Part.ToolCall("1", "memory_save", args)).content to tools.context.saved
    }

    @Test
    fun memorySaveKeepsOnlyWhatTheUserSaid() {
        val (ok, saved) = save("preference", "用户点外卖不要香菜", "以后点外卖都不要放香菜")
        assertEquals(JsonPrimitive(true), ok["ok"])
        assertEquals(listOf("用户点外卖不要香菜"), store.items.value.map { it.content })
        assertEquals("以后点外卖都不要放香菜", store.items.value.single().source?.quote)
        assertEquals(1, saved.size)
        // A made-up quote, a number the quote lacks and a secret are all refused, and nothing more is stored.
        assertEquals(JsonPrimitive("quote_not_from_user"), save("fact", "用户爱吃辣", "我爱吃辣").first["error"])
        assertEquals(JsonPrimitive("content_not_from_user"), save("fact", "用户住在 3 号楼", "我住 5 号楼").first["error"])
        assertEquals(JsonPrimitive("invalid_argument"), save("habit", "用户住在 5 号楼", "我住 5 号楼").first["error"])
        assertEquals(1, store.items.value.size)
        // What was saved is read back by a new store over the same file.
        assertEquals(store.items.value, MemoryStore(file).items.value)
    }

    @Test
    fun aMemoryFileThatCannotBeReadIsNotWrittenOver() {
        save("preference", "用户点外卖不要香菜", "以后点外卖都不要放香菜")
        val cut = file.readText().dropLast(3)
        file.writeText(cut)
        val again = MemoryStore(file)
        assertTrue(again.add(MemoryKind.fact, "用户住在 5 号楼", emptyList(), source()).isFailure)
        assertEquals(cut, file.readText())
    }

    @Test
    fun sensitiveFilterCatchesSecretsAndNumbers() {
        assertEquals("secret", SensitiveFilter.hit("支付密码是 123456"))
        assertEquals("secret", SensitiveFilter.hit("key sk-abcdefghijklmnop1234"))
        assertEquals("id_card", SensitiveFilter.hit("身份证 11010519491231002X"))
        // A wrong check digit is no ID number (nor a card, which needs 16+ digits passing Luhn).
        assertNull(SensitiveFilter.hit("编号 110105194912310021"))
        assertEquals("bank_card", SensitiveFilter.hit("卡号 4111 1111 1111 1111"))
        assertNull(SensitiveFilter.hit("订单 4111 1111 1111 1112"))
        assertEquals("phone", SensitiveFilter.hit("电话 13812345678"))
        assertNull(SensitiveFilter.hit("用户点外卖不要香菜，住 5 号楼"))
        assertTrue(store.add(MemoryKind.fact, "用户手机 13812345678", emptyList(), source()).exceptionOrNull().let { it is MemoryRejected && it.code == "sensitive" })
        assertTrue(store.add(MemoryKind.fact, "x".repeat(201), emptyList(), source()).exceptionOrNull().let { it is MemoryRejected && it.code == "too_long" })
    }

    @Test
    fun extractorSavesWhatTheModelPicksFromTheUsersWords() = runBlocking {
        val port = Stubs.port("stubs/llm/llm_stub.py", "--port", "0")
        val model = OpenAiCompatModel("http://127.0.0.1:$port/v1", "sk-test", "stub-chat",
            Capabilities(toolCalls = true, vision = false, contextTokens = 32_000), OkHttpClient())
        // The stand-in calls the tool a line of the user's words names.
        val words = Utterances(listOf("我不吃香菜", """remember {"kind":"preference","content":"用户不吃香菜","quote":"我不吃香菜"}"""))
        val changes = MemoryExtractor(model).extract(words, emptyList(), store) { MemorySource("user_said", it, "c1", 5, "Ui") }
        assertEquals(listOf("用户不吃香菜"), store.items.value.map { it.content })
        assertEquals(NoteKind.Saved, MemoryExtractor.notes(changes).single().kind)
    }

    @Test
    fun wipingMemoryEmptiesTheStoreAndTheTurnsNotes() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<App>()
        val runtime = MemoryRuntime.of(app)
        val item = (runtime.store.add(MemoryKind.fact, "用户住 5 号楼", emptyList(), source()).getOrThrow() as Change.Added).item
        val conv = app.conversations.newConversation()
        app.conversations.append(conv, Turn("hi", "ok", "done", memoryNotes = listOf(MemoryNote(NoteKind.Saved, item.id)), usedMemory = listOf(item.id)))
        runtime.wipeMemory()
        assertEquals(emptyList<MemoryItem>(), runtime.store.items.value)
        assertEquals(emptyList<MemoryItem>(), MemoryStore(File(app.filesDir, "memory/memories.json")).items.value)
        assertEquals(emptyList<MemoryNote>(), app.conversations.turns(conv).single().memoryNotes)
        assertEquals(emptyList<String>(), app.conversations.turns(conv).single().usedMemory)
    }

    private fun source() = MemorySource("user_said", "q", null, 0, null)
}
