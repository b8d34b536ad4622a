package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.Usage
import com.pelberio.mika.core.record.RunEvent

/** Adds up one run's model calls; [event] gives the run record its one usage line. */
class RunUsageTally : UsageSink {
    private var calls = 0
    private var unreported = 0
    private var input = 0L
    private var cached = 0L
    private var output = 0L

    @Synchronized
    override fun record(source: UsageSource, usage: Usage?) {
        calls++
        if (usage == null) {
            unreported++
            return
        }
        input += usage.inputTokens
        cached += usage.cachedInputTokens
        output += usage.outputTokens
    }

    @Synchronized
    fun event(now: Long): RunEvent = RunEvent.ModelCalls(now, calls, unreported, input, cached, output)
}
