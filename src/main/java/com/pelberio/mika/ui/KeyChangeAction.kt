package com.pelberio.mika.ui

/** Saves an edited key for a provider. */
private class KeyChangeAction(
    private val model: ModelSetupViewModel,
    private val providerId: String,
    private val key: String,
) {
    /**
     * The key goes to the store as given, with no trimming or empty check here.
     */
    fun run() { model.store.updateProviderKey(providerId, key) }
}
