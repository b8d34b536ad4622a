/*
 * Copies the user code, open URL and expiry of each non-null prompt into the account sign-in
 * state, marking it running under the provider mapped from the current sign-in target.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.settings.DevicePrompt
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Shows a new device prompt in the running account sign-in. */
private class DevicePromptCollector(private val model: ModelSetupViewModel) : FlowCollector<DevicePrompt?> {
    override suspend fun emit(prompt: DevicePrompt?) {
        // A null prompt leaves the current sign-in fields untouched.
        if (prompt == null) return
        // Prompts for a target with no account provider are dropped.
        val provider = AccountProvider.of(model.signIns.target) ?: return
        // The lambda may rerun if the state changes concurrently, so it only copies fields.
        model._state.update { s ->
            s.copy(
                accountSignIn = s.accountSignIn.copy(
                    provider = provider,
                    running = true,
                    userCode = prompt.userCode,
                    openUrl = prompt.openUrl,
                    expiresAtMs = prompt.expiresAtMs,
                ),
            )
        }
    }
}
