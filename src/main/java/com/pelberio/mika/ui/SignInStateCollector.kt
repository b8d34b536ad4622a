package com.pelberio.mika.ui

import com.pelberio.mika.settings.SignInTarget
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Follows whether a sign-in is running: on start it marks the ChatGPT sign-in or the account
 * sign-in as running, on stop it resets the running one and takes a snapshot of the state.
 */
private class SignInStateCollector(private val model: ModelSetupViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // These are read once, outside update, so every retry of the update lambda sees the same
        // prompt and target.
        val prompt = model.signIns.devicePrompt
        val target = model.signIns.target
        model._state.update { s ->
            when {
                value && target == SignInTarget.ChatGpt && s.chatGptSignIn == ListState.Idle ->
                    s.copy(chatGptSignIn = ListState.Running)
                // This is checked before the account branches, so when both are running, one false
                // ends only the ChatGPT sign-in.
                !value && s.chatGptSignIn == ListState.Running ->
                    model.snapshot(s.copy(chatGptSignIn = ListState.Idle))
                // A null prompt keeps the code, URL and expiry already shown.
                value && AccountProvider.of(target) != null ->
                    s.copy(
                        accountSignIn = s.accountSignIn.copy(
                            provider = AccountProvider.of(target),
                            running = true,
                            userCode = prompt?.userCode ?: s.accountSignIn.userCode,
                            openUrl = prompt?.openUrl ?: s.accountSignIn.openUrl,
                            expiresAtMs = prompt?.expiresAtMs ?: s.accountSignIn.expiresAtMs,
                        ),
                    )
                // A fresh AccountSignInUi drops any shown code, URL or failure.
                !value && s.accountSignIn.running ->
                    model.snapshot(s.copy(accountSignIn = AccountSignInUi()))
                else -> s
            }
        }
    }
}
