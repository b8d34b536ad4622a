package com.pelberio.mika.settings

import com.pelberio.mika.core.model.ListedModel

/** One stored connection (kind + endpoint + name); its key lives apart, encrypted. */
data class Provider(
    val id: String,
    val name: String,
    val kind: ProviderConfig.Kind,
    val baseUrl: String,
    /** The provider's listing; null = never listed. */
    val models: List<ListedModel>? = null,
    val sessionHeader: String? = null,
    /** Models that passed the tool-call probe. */
    val verifiedModels: Set<String> = emptySet(),
    /** Model ids the user typed in. */
    val typedModels: Set<String> = emptySet(),
    /** Which sign-in made this connection, e.g. [ProviderStore.OPENROUTER_SIGN_IN]. */
    val signIn: String? = null,
    /** Saved without any test or listing. */
    val savedUntested: Boolean = false,
    val contextSettings: Map<String, ModelContextSettings> = emptyMap(),
    val visionOverrides: Map<String, Boolean> = emptyMap(),
) {
    /** The connection identity; see [ProviderConnection.keyOf]. */
    val key: String get() = ProviderConnection.keyOf(kind, baseUrl, name)

    /** True when [model] has not passed a test on this connection. */
    fun untested(model: String): Boolean = savedUntested || model !in verifiedModels
}
