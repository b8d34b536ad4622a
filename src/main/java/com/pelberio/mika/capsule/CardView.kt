package com.pelberio.mika.capsule

import com.pelberio.mika.cap.web.KeptPage

/** What the expanded capsule's card shows. */
sealed interface CardView {
    /**
     * A conversation: the run in it with its [content], or the idle chat the user can write in
     * ([open] the chat open in Mika, [fresh] a new one).
     */
    data class Chat(
        val conversationId: String?,
        val run: CardRun? = null,
        val content: CardContent? = null,
        val title: String? = null,
        val fresh: Boolean = false,
        val open: Boolean = false,
    ) : CardView {
        /** The conversation a message typed here goes to. */
        val target: String? get() = conversationId

        /** The chat the user has in front of them in Mika. */
        val current: Boolean get() = open || fresh
    }

    /** A run on the phone's screen, with what it is doing. */
    data class Detail(val run: CardRun, val content: CardContent) : CardView

    /** A page kept open for the user after its run. */
    data class Kept(val page: KeptPage) : CardView
}

/** The body of a run's card. */
sealed interface CardContent {
    data class Working(val steps: List<String>) : CardContent
    data class Takeover(val line: String, val message: String, val queueLine: String?, val canTakeOver: Boolean) : CardContent
    data class Confirm(val title: String, val body: String, val key: Int) : CardContent
    data class Question(val prompt: String, val options: List<String>) : CardContent
    data class Held(val reason: String, val resumable: Boolean) : CardContent
    data class Result(val kind: CapsuleKind) : CardContent
}

/** What a card's input does with the text: steer the run, answer it, continue the chat, or start one. */
enum class CardInputKind { Steer, Answer, Continue, Start }

/** A card's input: its placeholder [hint] and what it sends as. */
data class CardInput(val hint: String, val kind: CardInputKind)
