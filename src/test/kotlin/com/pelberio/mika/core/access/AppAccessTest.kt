package com.pelberio.mika.core.access

import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.StopReason
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.settings.AppAccessStore
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class AppAccessTest {
    private val dir = Files.createTempDirectory("access").toFile()

    /** A blocked app is refused and loses its share grant; others pass; unreadable settings refuse all. */
    @Test
    fun blockedAppIsRefused() {
        val store = AppAccessStore(File(dir, "access.json"))
        store.setShareAllowed("com.bank", true)
        store.setBlocked("com.bank", true)
        val reloaded = AppAccessStore(File(dir, "access.json")).current()
        assertEquals(AppAccessDenied.BLOCKED, reloaded.denial("com.bank")?.code)
        assertFalse(reloaded.canShare("com.bank"))
        assertNull(reloaded.denial("com.notes"))

        File(dir, "broken.json").writeText("{")
        val broken = AppAccessStore(File(dir, "broken.json")).current()
        assertEquals(AppAccessDenied.UNAVAILABLE, broken.denial("com.notes")?.code)
    }

    /** The App access page's sorting: the apps go to the model under its classifier role, its answer sorts them. */
    @Test
    fun theModelsAnswerSortsTheApps() = runBlocking {
        val model = object : ChatModel {
            override val name = "model"
            override val capabilities = Capabilities(toolCalls = false, vision = false, contextTokens = 8_000)
            override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>) = ModelReply(
                listOf(Part.Text("""[{"package":"com.bank","category":"Finance","reason":"banking"}]""")), StopReason.EndTurn, null)
        }
        assertEquals(mapOf("com.bank" to AppClassification(AppCategory.Finance, "banking")),
            AppClassifier(model).classify(listOf("com.bank" to "Bank")))
    }
}
