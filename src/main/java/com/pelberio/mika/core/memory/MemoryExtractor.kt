package com.pelberio.mika.core.memory

import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.parseArgs
import com.pelberio.mika.core.tool.str

/**
 * Picks what is worth remembering out of what the user said in a run: [model] is offered a
 * `remember` tool and each call it makes becomes a memory, if its quote is the user's own words
 * and its content holds no specifics the quote lacks.
 */
class MemoryExtractor(private val model: ChatModel) {
    suspend fun extract(
        utterances: Utterances,
        related: List<MemoryItem>,
        store: MemoryStore,
        sourceOf: (String) -> MemorySource,
    ): List<Change> {
        val known = related.joinToString("\n") { "- [${it.kind}] ${it.content}" }.ifEmpty { "-" }
        val ask = "Known memories:\n$known\n\nWhat the user said:\n${utterances.texts.joinToString("\n")}"
        val reply = model.complete(Prompts.role("memory_extractor"), listOf(Message(Role.User, listOf(Part.Text(ask)), Author.User)), listOf(REMEMBER.spec()))
        val have = (related + store.items.value).map { it.content }.toMutableSet()
        return reply.parts.filterIsInstance<Part.ToolCall>().filter { it.name == REMEMBER.name }.mapNotNull { call ->
            val o = runCatching { parseArgs(call.argsJson) }.getOrNull() ?: return@mapNotNull null
            val kind = MemoryKind.entries.firstOrNull { it.name == o.argStr("kind") } ?: return@mapNotNull null
            val content = o.argStr("content")?.trim() ?: return@mapNotNull null
            val quote = o.argStr("quote")?.trim() ?: return@mapNotNull null
            if (content in have || quote !in utterances || utterances.unsupportedSpecifics(content, quote).isNotEmpty()) return@mapNotNull null
            store.add(kind, content, emptyList(), sourceOf(quote)).getOrNull()?.also { have += content }
        }
    }

    companion object {
        private val REMEMBER = ToolDef("remember", "Remember one thing about the user.", mapOf(
            "kind" to str("fact, preference or procedure.", MemoryKind.entries.map { it.name }),
            "content" to str("One sentence in the third person, at most 200 characters."),
            "quote" to str("The user's exact words it is based on."),
        ), listOf("kind", "content", "quote"))

        /** The stored memories a run's words touch: those whose keywords or content the user said. */
        fun related(utterances: Utterances, items: List<MemoryItem>): List<MemoryItem> =
            items.filter { item -> (item.keywords + item.content).any { it in utterances } }.take(MAX_RELATED)

        /** The notes shown under the turn for [changes]. */
        fun notes(changes: List<Change>): List<MemoryNote> = changes.map { c ->
            when (c) {
                is Change.Added -> if (c.item.status == MemoryStatus.pending) MemoryNote(NoteKind.Pending, c.item.id, pendingId = c.item.id)
                    else MemoryNote(NoteKind.Saved, c.item.id, undoToken = c.item.id)
            }
        }

        private const val MAX_RELATED = 20
    }
}
