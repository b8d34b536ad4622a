package com.pelberio.mika.settings

import com.pelberio.mika.core.model.ListedModel

/** The reasoning-effort levels a model takes, and whether its provider named them. */
data class ReasoningOptions(val levels: List<String>, val fromProvider: Boolean) {
    companion object {
        private val ORDER = listOf("none", "minimal", "low", "medium", "high", "xhigh", "max")

        /** Levels from the listing, else the preset's vocabulary; null when the model doesn't reason. */
        fun of(cfg: ProviderConfig, listed: ListedModel?): ReasoningOptions? {
            listed?.reasoningEfforts?.let { efforts ->
                return ReasoningOptions(ORDER.filter { it in efforts }, true)
            }
            if (listed?.reasoning == false || (listed?.reasoning == null && !cfg.capabilities.reasoning)) return null
            val preset = ProviderPresets.forBaseUrl(cfg.baseUrl)?.reasoningLevels.orEmpty()
            return ReasoningOptions(ORDER.filter { it in preset }, false)
        }
    }
}
