package com.pelberio.mika.core.verify

import com.pelberio.mika.core.observation.Observation
import java.time.LocalDate

/** One observation tool [tool] recorded at [step] of the run. */
data class LedgerEntry(val step: Int, val tool: String, val observation: Observation)

/** Everything the run's tools observed, in order: the evidence an answer is checked against. */
class EvidenceLedger {
    private val entries = mutableListOf<LedgerEntry>()

    val all: List<LedgerEntry> get() = synchronized(entries) { entries.toList() }

    val size: Int get() = synchronized(entries) { entries.size }

    fun add(step: Int, tool: String, observations: List<Observation>) {
        synchronized(entries) { observations.forEach { entries += LedgerEntry(step, tool, it) } }
    }

    /**
     * The entries that share a number or a word with [goal] or [answer]; all of them when none
     * does, so an answer worded apart from its evidence is still checked against everything.
     */
    fun forAnswer(goal: String, answer: String): List<LedgerEntry> {
        val keys = Grounding.terms(goal) + Grounding.terms(answer)
        val all = all
        return all.filter { e -> Grounding.terms(e.observation.text).any { it in keys } }.ifEmpty { all }
    }
}

/** What a review reads: the run's [ledger], today's date, and the last screen the run saw when asked for. */
class Evidence(val ledger: EvidenceLedger, val today: LocalDate, val image: ByteArray? = null) {
    /** The texts of [entries], as grounding contexts. */
    fun sources(entries: List<LedgerEntry>): List<String> = entries.map { it.observation.text }
}

/** Where an answer's facts were read: an observation at [step] of the run, with its screenshots. */
data class AnswerSource(val step: Int, val tool: String, val title: String?, val where: String?, val screens: List<Int>)

object AnswerSources {
    /** The ledger entries behind [answer], one source per step and tool, with the step's screenshots from [media]. */
    fun of(ledger: EvidenceLedger, goal: String, answer: String, media: Map<Int, List<Int>>): List<AnswerSource> {
        if (answer.isBlank() || ledger.size == 0) return emptyList()
        val wanted = Grounding.terms(answer) - Grounding.terms(goal)
        return ledger.all.filter { e -> Grounding.terms(e.observation.text).any { it in wanted } }
            .distinctBy { it.step to it.tool }
            .map { e ->
                val o = e.observation
                AnswerSource(e.step, e.tool, o.title, o.where ?: o.place?.name, media[e.step].orEmpty())
            }
    }
}
