package com.pelberio.mika.core.capability

import com.pelberio.mika.core.tool.ToolExecution

/**
 * The pacing a write waited out before it ran: [waitMs] spent, [idleScrolls] made while waiting, or
 * [stop], the result that stands in for a write that must not run.
 */
class Paced(val waitMs: Long = 0, val idleScrolls: Int = 0, val stop: ToolExecution? = null) {
    companion object {
        val NONE = Paced()
    }
}
