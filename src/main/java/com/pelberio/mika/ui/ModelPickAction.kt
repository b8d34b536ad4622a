package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOptions

/** Applies a listed model of a provider to a role. */
private class ModelPickAction(
    private val model: ModelSetupViewModel,
    private val providerId: String,
    private val role: ModelRole,
    private val modelId: String,
) {
    fun run() {
        // An unknown provider id makes the pick do nothing.
        val provider = model.store.provider(providerId) ?: return
        // The options are rebuilt from the store's current provider list on each pick.
        model.use(role, provider, modelId, ModelOptions.ofProvider(provider, model.store.list()))
    }
}
