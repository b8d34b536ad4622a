package com.pelberio.mika.ui

import com.pelberio.mika.settings.AccountOutcome
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * An account sign-in ended: a success resets the account sign-in, stores the new provider id
 * and takes a snapshot; a failure keeps the provider and shows the failure. The outcome is
 * consumed afterwards.
 */
private class OutcomeCollector(private val model: ModelSetupViewModel) : FlowCollector<AccountOutcome?> {
    override suspend fun emit(outcome: AccountOutcome?) {
        if (outcome == null) return
        // An outcome whose target has no account provider returns here and is never consumed.
        val provider = AccountProvider.of(outcome.target) ?: return
        model._state.update { s ->
            if (outcome.providerId != null) {
                // A non-null provider id means success, and busy is cleared only on this path.
                model.snapshot(s.copy(busy = false, accountSignIn = AccountSignInUi(), providerId = outcome.providerId))
            } else {
                // A failure drops running, the code and the URL, and keeps only the provider and
                // the failure.
                s.copy(accountSignIn = AccountSignInUi(provider = provider, failure = outcome.failure))
            }
        }
        // The outcome is consumed only after the state holds its result.
        model.signIns.consumeOutcome(outcome)
    }
}
