/*
 * Holds one trigger's claimed firing slot, with its due time, claim time, missed-interval count,
 * state and optional reason.
 */
package com.pelberio.mika.core.trigger

import kotlinx.serialization.Serializable

@Serializable
data class TriggerWindow(
    val triggerId: String,
    val dueAtMs: Long,
    val claimedAtMs: Long,
    val missedIntervals: Long = 0L,
    val state: TriggerWindowState = TriggerWindowState.Claimed,
    val reason: String? = null,
) {
    /**
     * Identifies the slot by trigger and due time, so trigger "a" due at 5000 gives "a:5000".
     */
    val key: String
        get() = "$triggerId:$dueAtMs"
}
