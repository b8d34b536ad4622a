package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.Usage

/** Which provider and model a call went to, and what for. */
data class UsageSource(val providerId: String, val name: String, val model: String, val purpose: UsagePurpose)

/** Receives the tokens of each model call; [usage] is null when the provider reported none. */
fun interface UsageSink {
    fun record(source: UsageSource, usage: Usage?)
}
