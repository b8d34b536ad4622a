package com.pelberio.mika.core.capability

/** What a capability adds to the system prompt: one text per section, for the tools offered in [PromptEnv]. */
interface PromptSections {
    fun sections(env: PromptEnv): List<String> = emptyList()
}
