/*
 * Looks up the provider by id and routes the sign-out by its kind. The early return means a
 * removed provider triggers no store call at all.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.settings.ProviderConfig

/**
 * Sign out of the account: xAI providers through signOutAccount, all others
 * through signOutOpenRouter. Does nothing if the provider is gone.
 */
internal class SignOutAccountAction(private val model: ModelSetupViewModel, private val providerId: String) { operator fun invoke() {
        val provider = model.store.provider(providerId) ?: return
        when (provider.kind) {
            ProviderConfig.Kind.Xai -> model.store.signOutAccount(providerId)
            else -> model.store.signOutOpenRouter(providerId)
        }
    } }
