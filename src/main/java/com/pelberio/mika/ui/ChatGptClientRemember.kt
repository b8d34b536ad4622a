package com.pelberio.mika.ui

import com.pelberio.mika.settings.ProviderStore

/** Persist the ChatGPT sign-in client id in the [ProviderStore]. */
internal class ChatGptClientRemember(private val store: ProviderStore) : (String) -> Unit {
    /**
     * Lets the store serve as a plain (String) -> Unit callback.
     */
    override fun invoke(client: String) = store.rememberChatGptClient(client)
}
