package com.pelberio.mika.core.action

/** Whether the run acts without asking the user first. */
interface ApprovalSettings {
    fun autonomous(): Boolean

    companion object {
        /** Ask before every irreversible action. */
        val ASK: ApprovalSettings = object : ApprovalSettings {
            override fun autonomous() = false
        }
    }
}

/** Keeps calls to one outward site at least [gapMs] apart; [off] keeps no gap. */
class OutwardPacing(private val gapMs: Long) {
    private val last = HashMap<String, Long>()

    /** How long a call to [site] must wait at [now]; zero or less when it may go at once. */
    fun waitBefore(site: String, now: Long): Long = synchronized(last) { last[site]?.let { it + gapMs - now } ?: 0L }

    fun noteDone(site: String, now: Long) = synchronized(last) { last[site] = now }

    companion object {
        val off = OutwardPacing(0)
    }
}
