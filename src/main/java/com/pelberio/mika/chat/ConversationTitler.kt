package com.pelberio.mika.chat

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.prompt.Prompts
import kotlinx.coroutines.CancellationException

/** Names a new conversation from its first message with the first of the models that answers. */
object ConversationTitler {
    private const val MAX_CHARS = 40

    /**
     * Writes a title for [id] when it has neither a title nor stored turns, asking the models
     * [models] gives (light first) in order; a failing model hands over to the next.
     */
    suspend fun ensure(store: ConversationStore, id: String, firstMessage: String, models: () -> List<ChatModel>) {
        if (firstMessage.isBlank() || store.title(id) != null || store.turns(id).isNotEmpty()) return
        val ask = listOf(Message(Role.User, listOf(Part.Text(firstMessage)), Author.User))
        for (model in models()) {
            val reply = try {
                model.complete(Prompts.role("conversation_title"), ask, emptyList())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                continue
            }
            val title = clean(reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text })
            // setTitle never replaces a name the user gave in the meantime.
            if (title.isNotEmpty()) {
                store.setTitle(id, title)
                return
            }
        }
    }

    /** The first non-blank line without wrapping quotes or a trailing full stop, capped at [MAX_CHARS]. */
    private fun clean(text: String): String =
        text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
            .trim('"', '\'', '“', '”', '「', '」', '《', '》', '*', '#', ' ')
            .trimEnd('.', '。')
            .take(MAX_CHARS).trim()
}
