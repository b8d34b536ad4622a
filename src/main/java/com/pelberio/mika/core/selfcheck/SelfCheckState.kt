package com.pelberio.mika.core.selfcheck

/**
 * Where the self-check stands: the current phase, one result per [SelfCheck] (indexed by the
 * check's ordinal), the device facts once known, and the time spent so far.
 */
data class SelfCheckState(
    val phase: Phase = Phase.Idle,
    val results: List<CheckResult> = SelfCheck.entries.map { CheckResult(it) },
    val facts: DeviceFacts? = null,
    val elapsedMs: Long = 0,
) {
    enum class Phase { Idle, Running, Done, Cancelled }

    // Relies on results holding one entry per SelfCheck in declaration order; a shorter list
    // throws on lookup.
    fun of(check: SelfCheck): CheckResult = results[check.ordinal]
    val ended: Boolean get() = phase == Phase.Done || phase == Phase.Cancelled
}
