package com.pelberio.mika.core.tool

/** How a takeover was given back to the run. */
@Suppress("EnumEntryName")
enum class HandBackOutcome { complete, skipped, timeout }

/** What the user did with a takeover, handed back to the run that asked for it. */
data class HandBack(
    val outcome: HandBackOutcome,
    val finishedByUser: Boolean = false,
    val elapsed: Long? = null,
    val inputCount: Int? = null,
    val stoppedAt: String? = null,
)
