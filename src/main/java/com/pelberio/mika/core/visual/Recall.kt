package com.pelberio.mika.core.visual

/** An earlier screen read the agent can look at again: its screenshot when one was kept, else its elements. */
class Recall(val id: Int, val step: Int, val app: String?, val png: ByteArray?, val elementsText: String)

/** The run's recent screen reads, newest last; only the last [keep] are kept. */
class Shots(private val keep: Int = 20) {
    private val kept = ArrayDeque<Recall>()
    private val ids = java.util.concurrent.atomic.AtomicInteger()

    /** A new id for a shot. */
    fun nextId(): Int = ids.incrementAndGet()

    val recalls: List<Recall> get() = synchronized(kept) { kept.toList() }

    fun add(recall: Recall) = synchronized(kept) {
        kept.addLast(recall)
        while (kept.size > keep) kept.removeFirst()
    }
}
