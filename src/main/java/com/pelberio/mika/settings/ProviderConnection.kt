package com.pelberio.mika.settings

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Names and identities of provider connections. */
object ProviderConnection {
    /** The config's own name, else its preset's label, else its host. */
    fun displayName(cfg: ProviderConfig): String =
        cfg.name.trim().ifEmpty {
            ProviderPresets.forBaseUrl(cfg.baseUrl)?.label?.takeIf { it.isNotEmpty() }
                ?: cfg.baseUrl.trim().toHttpUrlOrNull()?.host
                ?: cfg.baseUrl.trim()
        }

    /** Two connections are the same when kind, endpoint (trailing slash aside) and name agree. */
    fun keyOf(kind: ProviderConfig.Kind, baseUrl: String, name: String): String =
        "${kind.name}|${baseUrl.trim().trimEnd('/')}|${name.trim()}"
}
