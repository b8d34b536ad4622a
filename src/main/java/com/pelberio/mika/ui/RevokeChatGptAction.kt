package com.pelberio.mika.ui

/**
 * Sign out of ChatGPT. Returns the store's result.
 */
internal class RevokeChatGptAction(private val model: ModelSetupViewModel, private val providerId: String) { suspend operator fun invoke(): Boolean = model.store.signOutChatGpt(providerId) }
