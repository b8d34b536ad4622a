package com.pelberio.mika.core.uistate

/**
 * How setting a wheel picker ended: [reached] when it shows the target, [value] what it shows now,
 * [from] what it showed before, [attempts] steps taken by [method]; [error] a code when not reached.
 */
data class WheelOutcome(
    val reached: Boolean,
    val value: String?,
    val from: String?,
    val attempts: Int,
    val method: String,
    val error: String?,
    val hint: String? = null,
)
