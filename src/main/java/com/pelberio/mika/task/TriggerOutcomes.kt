package com.pelberio.mika.task

/** Where a trigger window's action run ended, booked against the window [key]. */
interface TriggerOutcomes {
    fun interrupted(key: String, reason: String)
    fun actionFailed(key: String, reply: String)
    fun delivered(key: String)
}
