package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message

/** Puts back into a view what it must not lose: the user's latest message, the task in force. */
object ContextRecovery {
    /** [view], or when it lacks the last user-written message of [history], [view] with it appended. */
    fun ensure(history: List<Message>, view: List<Message>): List<Message> {
        val latest = history.lastOrNull { it.author == Author.User } ?: return view
        return if (view.any { it === latest || it == latest }) view else view + latest
    }
}
