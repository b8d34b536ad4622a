package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.Provider

/**
 * Run one account sign-in, then pre-assign Main when no Main model is chosen yet. Returns the connected provider and
 * the model-list failure, if there was one. Used by [ModelSetupViewModel.signInWithAccount].
 */
internal suspend fun ModelSetupViewModel.completeAccountSignIn(accountProvider: AccountProvider, browser: SignInBrowser): Pair<Provider, ModelListResult.Failed?> {
    val result = when (accountProvider) {
        AccountProvider.Xai -> connectXai(browser)
        AccountProvider.OpenRouter -> connectOpenRouter(browser)
    }
    val connected = result.first
    // Any result that is not Failed becomes null here.
    val failed = result.second as? ModelListResult.Failed
    // An existing Main is never replaced. With no default, the first option is used; with no
    // options, nothing is assigned.
    if (store.roles.value.main == null) {
        val mk = ModelOptions.ofProvider(connected, store.list())
        (ModelOptions.defaultMain(mk) ?: mk.firstOrNull()?.id)?.let { use(ModelRole.Main, connected, it, mk) }
    }
    return connected to failed
}
