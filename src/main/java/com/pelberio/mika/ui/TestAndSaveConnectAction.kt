/*
 * Connects a provider whose model the user typed, combining the form's name, kind and session
 * header with the given endpoint, key and model list.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOptions

/**
 * Saves the provider with the typed model, and makes that model the main one
 * when it can use tools and no main model is set yet.
 */
internal class TestAndSaveConnectAction(
    private val model: ModelSetupViewModel,
    private val f: AddForm,
    private val baseUrl: String,
    private val key: String,
    private val models: List<ListedModel>,
    private val typed: String,
    private val listed: ListedModel?,
    private val noTools: Boolean,
) { operator fun invoke() {
        // The typed model always goes into excludeMain, and into pinBlocked only when listed is
        // null.
        val provider = model.store.connect(
            name = f.providerName,
            kind = f.kind,
            endpoint = baseUrl,
            key = key,
            models = models,
            sessionHeader = f.sessionHeader,
            excludeMain = setOf(typed),
            pinBlocked = if (listed == null) setOf(typed) else emptySet(), // only a model missing from the list
        )
        // When noTools is true, no main is assigned. Otherwise the typed model becomes main only
        // if no main is set, with options rebuilt from the saved provider.
        if (!noTools && model.store.roles.value.main == null) {
            model.use(ModelRole.Main, provider, typed, ModelOptions.ofProvider(provider, model.store.list()))
        }
    } }
