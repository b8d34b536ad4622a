package com.pelberio.mika.settings

import com.pelberio.mika.core.model.Capabilities

/**
 * A built-in provider preset: endpoint, protocol [kind] and default [capabilities].
 */
data class ProviderPreset(
    val label: String,
    val kind: ProviderConfig.Kind,
    val baseUrl: String,
    val capabilities: Capabilities,
    /** Sticky-session header name the upstream expects (e.g. OpenCode Go's
     *  `x-opencode-session`). Null = no such header. */
    val sessionHeader: String? = null,
    /** True for a locally addressed endpoint. Such presets are never matched
     *  by host, only by exact URL. */
    val selfHosted: Boolean = false,
    /** Lowercase model-name substrings identifying this vendor's models by name —
     *  empty means no family fingerprint. */
    val familyTokens: List<String> = emptyList(),
    /** The reasoning-effort vocabulary this family's upstream accepts —
     *  empty means no curated vocabulary. */
    val reasoningLevels: List<String> = emptyList(),
)
