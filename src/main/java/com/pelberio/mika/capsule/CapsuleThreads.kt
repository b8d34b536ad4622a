package com.pelberio.mika.capsule

import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.record.RunEvent

/** A stored turn of the conversation with the [places] its run went to. */
data class PastTurn(val turn: Turn, val places: List<String> = emptyList())

/**
 * One exchange of a card's thread: what the user asked, what came back, where the run went, the
 * [run] while it is still live, and whether a stopped run's summary is still being written.
 */
data class ThreadItem(
    val ask: String,
    val reply: String,
    val places: List<String>,
    val run: CardRun? = null,
    val summarizing: Boolean = false,
)

/** The conversation shown in a card, oldest first; [earlier] when more turns are stored than shown. */
data class ChatThread(val items: List<ThreadItem>, val title: String? = null, val earlier: Boolean = false)

/** Builds a card's thread from the stored turns and the runs not yet stored. */
object CapsuleThreads {

    /** Tool targets naming a web site start with this. */
    private const val SITE_PREFIX = "网站 "

    /** An Android package name, such as com.example.app. */
    private val PACKAGE = Regex("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+")

    /** The runs of [conversationId] that the stored turns do not show yet. */
    fun liveTail(runs: List<CardRun>, conversationId: String, shownRunIds: Set<String>): List<CardRun> =
        runs.filter { it.run.conversationId == conversationId && (it.run.runId == null || it.run.runId !in shownRunIds) }

    /** The last [shown] turns, then the live runs; [summarizing] holds the run ids whose summary is being written. */
    fun build(
        turns: List<PastTurn>,
        shown: Int,
        live: List<CardRun>,
        summarizing: Set<String>,
        places: (CardRun) -> List<String>,
    ): ChatThread {
        val past = turns.takeLast(shown).map { p ->
            ThreadItem(p.turn.userText, p.turn.outcome, p.places, summarizing = p.turn.runId in summarizing)
        }
        val now = live.map { r ->
            ThreadItem(r.run.goal, r.line, places(r), r, summarizing = r.run.runId in summarizing)
        }
        return ChatThread(past + now, earlier = turns.size > shown)
    }

    /** The sites and apps a run acted on, each once, in order: a site by its name, an app by its [label]. */
    fun places(activities: List<RunEvent.Activity>, label: (String) -> String): List<String> =
        activities.mapNotNull { a ->
            val t = a.target?.trim().orEmpty()
            when {
                t.startsWith(SITE_PREFIX) -> t.removePrefix(SITE_PREFIX).trim().ifEmpty { null }
                PACKAGE.matches(t) -> label(t)
                else -> null
            }
        }.distinct()
}
