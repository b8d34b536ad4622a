/*
 * Saves a provider whose model list was probed, then fills the main role if it is empty. connect
 * receives the form fields, and excludeMain holds the probed main model, or is empty when the
 * probe returned none. The Provider returned is exactly what connect produced.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.Provider

/**
 * Saves the provider after probing its models, and picks a main model when
 * one is usable and none is set yet. Returns the saved provider.
 */
internal class SaveConnectedProviderAction(
    private val model: ModelSetupViewModel,
    private val f: AddForm,
    private val baseUrl: String,
    private val key: String,
    private val models: List<ListedModel>,
    private val probed: ModelSetupViewModel.ListProbe.Done,
    private val noneUsable: Boolean,
) { operator fun invoke(): Provider {
        val provider = model.store.connect(
            name = f.providerName,
            kind = f.kind,
            endpoint = baseUrl,
            key = key,
            models = models,
            sessionHeader = f.sessionHeader,
            excludeMain = setOfNotNull(probed.main),
        )
        // When noneUsable is true, picking is skipped entirely, and an existing main is never
        // replaced.
        if (!noneUsable && model.store.roles.value.main == null) {
            val options = ModelOptions.ofProvider(provider, model.store.list())
            // Prefer the probed model, then the family default, then the first option.
            val picked = probed.main
                ?: ModelOptions.defaultMain(options, f.familyTokens)
                ?: options.firstOrNull()?.id
            // If the probe, the family default and the options all yield nothing, picked is null
            // and no role is set.
            picked?.let { model.use(ModelRole.Main, provider, it, options) }
        }
        return provider
    } }
