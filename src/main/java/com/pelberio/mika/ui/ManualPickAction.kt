package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.Provider

/**
 * Marks a manually entered model as verified, and as typed too if the provider does not list
 * it, then applies it to the role.
 */
private class ManualPickAction(
    private val model: ModelSetupViewModel,
    private val selected: Provider,
    private val modelId: String,
    private val role: ModelRole,
) {
    fun run() {
        model.store.markVerified(selected.id, modelId)
        // A null model list counts as empty, so the id is then marked as typed.
        if (selected.models.orEmpty().none { it.id == modelId }) {
            model.store.markTyped(selected.id, modelId)
        }
        // The provider is re-read after the marks so that use gets it as stored; a missing
        // provider ends the pick.
        val provider = model.store.provider(selected.id) ?: return
        model.use(role, provider, modelId, ModelOptions.ofProvider(provider, model.store.list()))
    }
}
