package com.pelberio.mika.chat

import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.memory.NoteKind
import com.pelberio.mika.core.skills.SkillNote
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Conversations on disk: what one store writes, a new store over the same directory reads back. */
class ConversationStoreTest {
    private val dir: File = Files.createTempDirectory("conversations").toFile()

    private fun turn(text: String, runId: String? = null) = Turn(text, "answer to $text", "done", runId = runId)

    @Test
    fun turnsTitleAndCurrentChatSurviveARestart() {
        val first = ConversationStore(dir)
        val id = first.newConversation()
        val files = listOf(SharedFile("a.pdf", 12, "/workspace/a.pdf", "content://a"))
        first.append(id, turn("Book a table").copy(
            memoryNotes = listOf(MemoryNote(NoteKind.Saved, "m1", undoToken = "u1")),
            skillNotes = listOf(SkillNote("drafted", draftId = "d1")),
            steers = listOf("for two"), interruptedReplies = listOf("", "half"),
        ), files)
        first.append(id, turn("And a taxi", runId = "r2"))
        first.setCurrent(CurrentChat.Open(id))

        val again = ConversationStore(dir)
        assertEquals(first.records(id), again.records(id))
        assertEquals(listOf("Book a table", "And a taxi"), again.turns(id).map { it.userText })
        assertEquals(listOf("", "half"), again.turns(id)[0].interruptedReplies)
        assertEquals(CurrentChat.Open(id), again.currentChat())
        // Unnamed, a conversation lists under its first question; a set title wins after that.
        assertEquals("Book a table", again.list().single().title)
        assertTrue(again.setTitle(id, "Dinner"))
        assertFalse(again.setTitle(id, "Other"))
        again.updateTurn(id, "r2") { it.copy(outcome = "booked") }
        val third = ConversationStore(dir)
        assertEquals("Dinner", third.list().single().title)
        assertEquals("booked", third.turns(id)[1].outcome)
    }

    @Test
    fun branchCopiesThroughTheTurnAndBranchBeforeStopsAhead() {
        val store = ConversationStore(dir)
        store.append("src", turn("one")); store.append("src", turn("two")); store.append("src", turn("three"))
        store.setPageOrigin("src", PageOrigin("https://shop.example/p", "shop.example", "Shop"))
        val origin = BranchOrigin("src", 1, true, 5L)

        assertTrue(store.branch("src", "after", 1, "Copy", origin))
        assertTrue(store.branchBefore("src", "retry", 1))
        assertEquals(listOf("one", "two"), store.turns("after").map { it.userText })
        assertEquals(listOf("one"), store.turns("retry").map { it.userText })
        // The page origin always follows the source; the branch origin only when given.
        val after = ConversationStore(dir).list().single { it.id == "after" }
        assertEquals("Copy", after.title)
        assertEquals("shop.example", after.page?.host)
        assertEquals(origin, after.branchOf)
        assertNull(store.branchOrigin("retry"))
        // Out of range, a missing source and an existing target are refused.
        assertFalse(store.branch("src", "x", 3))
        assertFalse(store.branch("missing", "y", 0))
        assertFalse(store.branch("src", "after", 0))
    }

    @Test
    fun deleteRemovesEveryFileAndRefusesLateWritesUntilAnAppend() {
        val store = ConversationStore(dir)
        store.append("c1", turn("hello"))
        store.rename("c1", "Greeting"); store.setPinned("c1", true, at = 7L)
        store.setCurrent(CurrentChat.Open("c1"))

        store.delete("c1")
        assertEquals(emptyList<String>(), dir.list()!!.filter { it.startsWith("c1") })
        assertNull(store.currentChat())
        // A late title or pin from a run that was still going must not bring the conversation back.
        assertFalse(store.setTitle("c1", "late"))
        assertFalse(store.setPinned("c1", true))
        assertTrue(store.list().isEmpty())
        store.append("c1", turn("again"))
        assertTrue(store.rename("c1", "New"))
        assertEquals(listOf("New"), ConversationStore(dir).list().map { it.title })
    }

    @Test
    fun aCorruptFileIsKeptAsideAndHistoryStartsAnew() {
        val store = ConversationStore(dir)
        File(dir.apply { mkdirs() }, "c2.json").writeText("{not json")
        assertTrue(store.turns("c2").isEmpty())
        store.append("c2", turn("fresh"))
        assertEquals(listOf("fresh"), ConversationStore(dir).turns("c2").map { it.userText })
        assertEquals(1, dir.list()!!.count { it.startsWith("c2.json.corrupt-") })
    }
}
