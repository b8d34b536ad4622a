package com.pelberio.mika.capsule

import com.pelberio.mika.R
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.confirm.ConfirmationCopy
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.Exchange
import com.pelberio.mika.ui.ExchangeStatus
import com.pelberio.mika.ui.StatusCopy

/**
 * The rules that turn a run's state into a card: which run the card follows, what the
 * body shows, which placeholder goes in the input and which conversation it stands for.
 */
object CapsuleCards {

    /** Steps shown in a running card. */
    const val STEPS = 50

    /** The line shown while other runs are ahead in the queue. */
    val QUEUED_AHEAD get() = tr(R.string.card_queued_ahead)

    /** The card for the run in front, falling back to the idle chat or a kept page. */
    fun of(runs: List<CardRun>, follow: String? = null, idle: CardView.Chat? = null, kept: KeptPage? = null): CardView? {
        // A followed conversation prefers its active run, then any of its runs, then the first run.
        val head = if (follow != null) {
            runs.firstOrNull { it.run.conversationId == follow && it.kind.active }
                ?: runs.firstOrNull { it.run.conversationId == follow }
                ?: runs.firstOrNull()
        } else {
            runs.firstOrNull()
        }
        // A current idle chat stays in front of a finished run from another conversation.
        if (idle != null && idle.current && head != null && !head.kind.active &&
            head.run.conversationId != idle.conversationId
        ) {
            // This only applies to a finished head. An active run from another conversation still
            // takes the card from a current idle chat.
            return idle
        }
        // With no run at all, a kept page wins over the idle chat. The result is null only when
        // both are absent.
        if (head == null) return kept?.let(CardView::Kept) ?: idle
        // A finished or off-screen run gets a chat card with the same content instead of the
        // detail card.
        return if (taskCard(head)) CardView.Detail(head, content(head))
        else CardView.Chat(head.run.conversationId, head, content(head))
    }

    /** An active run that is on screen gets the detail card. */
    fun taskCard(r: CardRun): Boolean = r.kind.active && r.run.onScreen

    /** What the input says when the agent is working and will take the message in stride. */
    val HINT_STEER get() = tr(R.string.chat_placeholder_busy)
    /** What the input says while the agent waits for an answer. */
    val HINT_ANSWER get() = tr(R.string.card_hint_answer)
    /** What the input says after a result: this is where the chat continues. */
    val HINT_CONTINUE get() = tr(R.string.card_hint_continue)
    /** What the input says before the first word. */
    val HINT_START get() = tr(R.string.chat_empty_prompt)

    /**
     * The input a card shows. Null means the card takes no text at all; a chat only offers
     * the start input when it has no run behind it.
     */
    fun input(card: CardView): CardInput? = when (card) {
        is CardView.Chat -> card.content?.let { inputFor(it) }
            ?: if (card.run == null) CardInput(HINT_START, CardInputKind.Start) else null
        is CardView.Detail -> inputFor(card.content)
        is CardView.Kept -> null
    }

    /**
     * A held run still takes a message, with the same steering hint as a working one.
     */
    private fun inputFor(content: CardContent): CardInput? = when (content) {
        is CardContent.Working,
        is CardContent.Held -> CardInput(HINT_STEER, CardInputKind.Steer)

        is CardContent.Question -> CardInput(HINT_ANSWER, CardInputKind.Answer)

        is CardContent.Result -> CardInput(HINT_CONTINUE, CardInputKind.Continue)

        // Nothing to type into for a takeover or a confirmation.
        is CardContent.Takeover, is CardContent.Confirm -> null
    }

    /** Which conversation this card is about. */
    fun conversationOf(card: CardView): String? = when (card) {
        is CardView.Detail -> card.run.run.conversationId
        is CardView.Chat -> card.run?.run?.conversationId ?: card.target
        is CardView.Kept -> card.page.conversationId
    }

    /**
     * The run the Stop control acts on, or null when the card isn't waiting on anything the
     * user should still be able to give up on.
     */
    fun stopKey(card: CardView): String? {
        // A chat card with no run or no content has nothing to stop, so both return null here.
        val (cr, c) = when (card) {
            is CardView.Detail -> card.run to card.content
            is CardView.Chat -> (card.run ?: return null) to (card.content ?: return null)
            is CardView.Kept -> return null
        }
        // Takeover, confirmation and result cards never get a Stop key. Only working, question and
        // held content can still be given up on.
        val stoppable = c is CardContent.Working || c is CardContent.Question || c is CardContent.Held
        return cr.run.key.takeIf { stoppable }
    }

    /** One run's content, from its task state. */
    fun content(r: CardRun): CardContent {
        val ex = r.run.exchange
        val state = r.run.state
        // Any state not matched below is shown as working, with its exchange steps plus the
        // current line.
        return when {
            state is TaskState.WaitingTakeover -> CardContent.Takeover(
                r.line,
                // The takeover message, then any payment details.
                listOfNotNull(
                    state.message.trim().ifEmpty { null },
                    StatusCopy.paymentLines(state.item, state.amount, state.address),
                ).joinToString("\n"),
                when {
                    // A run with others ahead shows the queue line rather than its behind count.
                    // The last argument is true only for the front run (ahead is 0) whose kind is
                    // NeedTakeover.
                    r.ahead > 0 -> QUEUED_AHEAD
                    r.behind > 0 -> trPlural(R.plurals.capsule_behind, r.behind)
                    else -> null
                },
                r.ahead == 0 && r.kind == CapsuleKind.NeedTakeover,
            )

            // The exchange's own confirmation title, body and key are preferred. When the exchange
            // is missing or in another status, they are rebuilt from the request, so a waiting
            // confirmation always gets a card.
            state is TaskState.WaitingConfirmation -> (ex?.status as? ExchangeStatus.NeedsConfirmation)
                ?.let { CardContent.Confirm(it.title, it.detail, it.requestKey) }
                ?: CardContent.Confirm(
                    ConfirmationCopy.title(state.request),
                    ConfirmationCopy.detail(state.request, state.request.app),
                    ConfirmationNotifier.requestKey(state),
                )

            // Blank options are dropped, and a null option list becomes empty.
            state is TaskState.WaitingInput -> CardContent.Question(
                prompt = state.prompt.trim(),
                options = state.options.orEmpty().filter { it.isNotBlank() },
            )

            // A blank hold reason falls back to the generic hold line.
            state is TaskState.Held -> CardContent.Held(
                reason = state.reason.why.trim().ifEmpty { tr(R.string.capsule_hold) },
                resumable = state.reason.resumable,
            )

            state is TaskState.Succeeded -> CardContent.Result(CapsuleKind.Done)
            state is TaskState.Failed -> CardContent.Result(CapsuleKind.Failed)
            state == TaskState.Cancelled -> CardContent.Result(CapsuleKind.Cancelled)

            else -> CardContent.Working(steps(ex, r.line))
        }
    }

    /** The steps a running card can show: what this exchange says happened, then where we are. */
    fun steps(ex: Exchange?, line: String): List<String> =
        (ex?.rows.orEmpty().map { it.title })
            .let { if (line.isNotBlank() && it.lastOrNull() != line) it + line else it }
            .takeLast(STEPS)

    /** The collapsed capsule's one line: which run, which state. */
    fun status(kind: CapsuleKind): String = when (kind) {
        CapsuleKind.HandedOver -> tr(R.string.capsule_handed_over)
        CapsuleKind.NeedTakeover -> tr(R.string.takeover_title)
        CapsuleKind.NeedConfirm -> tr(R.string.chat_wait_approval)
        CapsuleKind.NeedAnswer -> tr(R.string.chat_wait_answer)
        // NeedStep shares the takeover title with NeedTakeover.
        CapsuleKind.NeedStep -> tr(R.string.takeover_title)
        CapsuleKind.Held -> tr(R.string.capsule_hold)
        CapsuleKind.Running -> tr(R.string.capsule_running)
        CapsuleKind.Done -> tr(R.string.capsule_done)
        CapsuleKind.Failed -> tr(R.string.capsule_failed)
        CapsuleKind.Cancelled -> tr(R.string.capsule_stopped)
        CapsuleKind.KeptPage -> tr(R.string.kept_capsule)
        // The idle line is a fixed name and is not translated.
        CapsuleKind.Idle -> "Mika"
    }

    /** Whether the card shows the screen with this content: working, takeover or held. */
    fun showsScreen(content: CardContent): Boolean = when (content) {
        is CardContent.Working, is CardContent.Takeover, is CardContent.Held -> true
        is CardContent.Question, is CardContent.Confirm, is CardContent.Result -> false
    }
}
