package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role

/** Kinds of context Mika adds to a conversation; [pinned] context survives folding whole. */
enum class ContextKind(val tag: String, val pinned: Boolean) {
    Notice("notice", false),
}

/** Builds the context messages Mika adds to a run's history, each wrapped in an envelope naming its kind and source. */
class ContextBuilder {
    /** A Mika-authored user message carrying a [ContextKind.Notice]. */
    fun notice(source: String, text: String): Message =
        Message(Role.User, listOf(Part.Text(envelope(ContextKind.Notice, source, text))), Author.Mika)

    companion object {
        private val OPENING = Regex("^<([a-z_]+) source=\"")

        fun envelope(kind: ContextKind, source: String, text: String): String =
            "<${kind.tag} source=\"${source.replace("\"", "'")}\">\n$text\n</${kind.tag}>"

        /** The kind of a Mika-authored context message, or null for anything else. */
        fun kindOf(m: Message): ContextKind? {
            if (m.author != Author.Mika || m.role != Role.User) return null
            val text = (m.parts.firstOrNull() as? Part.Text)?.text ?: return null
            val tag = OPENING.find(text)?.groupValues?.get(1) ?: return null
            return ContextKind.entries.firstOrNull { it.tag == tag }
        }

        /** [m] without the screenshots it carried: they showed the screen of their time only. */
        fun withoutRuntimeState(m: Message): Message =
            if (m.parts.none { it is Part.Image }) m else m.copy(parts = m.parts.filter { it !is Part.Image })
    }
}
