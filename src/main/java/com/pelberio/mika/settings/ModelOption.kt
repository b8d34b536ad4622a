package com.pelberio.mika.settings

import com.pelberio.mika.core.model.Capabilities

/** One model a provider offers, with what is known of its capabilities. */
data class ModelOption(
    val id: String,
    val capabilities: Capabilities,
    val toolCallsKnown: Boolean,
    val visionKnown: Boolean,
    val contextKnown: Boolean,
    val displayName: String = "",
    /** The provider's word on whether it is a chat model; null = not said. */
    val chat: Boolean? = null,
    /** Whether it may play the main role (needs tool calls). */
    val canBeMain: Boolean = capabilities.toolCalls,
    /** The user's own vision decision; null = none. */
    val visionOverride: Boolean? = null,
)
