package com.pelberio.mika.core.agent

/** Speed and experiment switches of the developer options. */
data class SpeedFlags(
    /** Fold earlier steps into one structured summary instead of ledger lines. */
    val structuredCompaction: Boolean = false,
    /** Let the Light Model take simple steps (see [ModelRouter]). */
    val lightSteps: Boolean = false,
    /** Run tasks of different conversations side by side. */
    val parallelTasks: Boolean = false,
)
