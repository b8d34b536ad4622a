/*
 * Runs the ChatGPT sign-in, then refreshes and saves the account's models. The store supplies the
 * client registration and any earlier session, and keeps a newly registered client, while the browser
 * shows the session and failure pages. Models are then listed with the fresh access token, and the
 * account is connected with whatever list results. A main model is chosen only when the roles have
 * none.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.chatgpt.signInWithChatGpt
import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.ProviderConfig

/**
 * Sign in to ChatGPT in the phone's browser, save the account with its model
 * list and pick a main model if none is set yet.
 */
internal class SignInWithChatGptAction(
    private val model: ModelSetupViewModel,
    private val browser: SignInBrowser,
) {

    /** Returns the model-list failure message, if any, and whether this sign-in registered a new client. */
    suspend operator fun invoke(): Pair<String?, Boolean> {
        val store = model.store
        val (hostId, clientId) = store.chatGptRegistration()
        val existing = store.chatGptProvider()
        // The existing provider's saved session is passed as the previous one; when there is no
        // ChatGPT provider yet, null is passed.
        val session = signInWithChatGpt(
            store.chatGptAuth,
            hostId = hostId,
            clientId = clientId,
            previous = existing?.let { store.chatGptSession(it.id) },
            openBrowser = browser::open,
            onRegistered = store::rememberChatGptClient,
            page = { error -> browser.page(error?.let { ModelsCopy.chatGptFailure(it.reason, it.code) }) },
        )

        // List models with the new token; if that fails the account is still
        // saved, keeping the models it had before.
        val outcome = store.listModels(ProviderConfig.Kind.ChatGpt, "https://api.openai.com/v1", session.accessToken)
        val probeError = (outcome as? ModelListResult.Failed)?.message
        // The fallback order is freshly listed models, then the existing provider's models, then
        // an empty list.
        val discovered = (outcome as? ModelListResult.Ok)?.models
            ?: existing?.models
            ?: emptyList()
        val provider = store.connectChatGpt(session, discovered)
        if (store.roles.value.main == null) {
            // Options are built from the just-connected provider; with no default main and no
            // options, nothing is picked.
            val options = ModelOptions.ofProvider(provider, store.list())
            (ModelOptions.defaultMain(options) ?: options.firstOrNull()?.id)
                ?.let { model.use(ModelRole.Main, provider, it, options) }
        }
        return probeError to (clientId == null)
    }
}
