package com.pelberio.mika.capsule

import com.pelberio.mika.chat.CurrentChat

object CapsuleIdle {

    /**
     * The idle card's chat: the open conversation with its title, a fresh one, or else the most recent one
     * or an empty card.
     */
    fun chat(
        current: CurrentChat?,
        recent: CardView.Chat?,
        title: (String) -> String? = { null },
    ): CardView.Chat = when (current) {
        // With no current chat this falls back to recent, then to an empty card, so this branch
        // never yields null.
        null -> recent ?: CardView.Chat(null)
        // A fresh chat has no id, so no title is looked up.
        CurrentChat.Fresh -> CardView.Chat(null, fresh = true)
        is CurrentChat.Open -> CardView.Chat(current.id, title = title(current.id), open = true)
    }
}
