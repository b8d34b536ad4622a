package com.pelberio.mika.ui

import com.pelberio.mika.settings.Provider
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Re-test the saved models of a provider, one by one.
 *
 * - **All pass** → the provider's retest entry is cleared.
 * - **A model fails** → the provider's retest entry is set to the failure message and the remaining models are not
 *   probed.
 */
internal suspend fun ModelSetupViewModel.runRetest(models: List<String>, provider: Provider, providerId: String) {
    // Models are probed in list order; an empty list skips the loop and clears the entry.
    for (m in models) {
        val outcome = probeSaved(provider, m)
        if (outcome is ModelSetupViewModel.ProbeOutcome.Failed) {
            _state.update { snapshot(it.copy(retest = it.retest + (providerId to ListState.Failed(outcome.message)))) }
            // Returning here skips the final clear, so the failure stays; models already re-saved
            // stay saved.
            return
        }
        // Recorded only after this model's own probe passed.
        withContext(io) { store.retestSaved(provider, m) }
    }
    _state.update { snapshot(it.copy(retest = it.retest - providerId)) }   // settled — spinner off
}
