package com.pelberio.mika.settings

/** Per-call settings a model client is built with. */
data class ClientSetup(
    val headers: Map<String, String>,
    val maxOutputTokens: Int? = null,
    val reasoningEffort: String? = null,
    val thinkingTypes: List<String>? = null,
)
