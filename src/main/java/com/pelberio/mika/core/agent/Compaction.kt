package com.pelberio.mika.core.agent

/** Per-model compaction facts: whether the window proved too small, and the folds last sent. */
data class CompactionState(val aggressive: Boolean = false, val folded: Int = 0)

object CompactionPolicy {
    /** After a view is sent: the new state, and whether it folds steps the last one did not. */
    fun sent(state: CompactionState, folded: Int): Pair<CompactionState, Boolean> =
        state.copy(folded = folded) to (folded > 0 && folded != state.folded)

    /**
     * The model refused the context as too long: one overflow compaction per call ([doCompact]
     * reports whether it made the view smaller); after it the model's views stay aggressive.
     */
    fun overflow(state: CompactionState, compacted: Boolean, doCompact: () -> Boolean): Pair<CompactionState, Boolean> {
        if (compacted || !doCompact()) return state to false
        return state.copy(aggressive = true) to true
    }
}
