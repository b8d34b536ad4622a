package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.Provider

// Click and callback handlers for the model setup screen. They forward user actions to the view
// model and update the screen's state.

private fun currentRole(state: MutableState<ModelRole?>): ModelRole? {
  return state.value
}

private fun currentText(state: MutableState<String?>): String? {
  return state.value
}

private fun currentFlag(state: MutableState<Boolean>): Boolean {
  return state.value
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentSignInKind(state: MutableState<SignInKind?>): SignInKind? {
  return state.value
}

private fun refreshProvider(model: ModelSetupViewModel, provider: Provider) {
  return model.refresh(provider.id)
}

private fun changeProviderKey(model: ModelSetupViewModel, provider: Provider, key: String) {
  return model.changeKey(provider.id, key)
}

private fun removeProvider(model: ModelSetupViewModel, provider: Provider, textState: MutableState<String?>, flagState: MutableState<Boolean>) {
  model.removeProvider(provider.id)
  // The text and flag states are reset so nothing from the removed provider stays on screen.
  setText(textState, null)
    setFlag(flagState, false)
}

private fun pickModel(model: ModelSetupViewModel, provider: Provider, role: ModelRole, modelId: String) {
  return model.pick(role, provider.id, modelId)
}

private fun setModelVision(model: ModelSetupViewModel, provider: Provider, modelId: String, vision: Boolean) {
  return model.setModelVision(provider.id, modelId, vision)
}

private fun retestProvider(model: ModelSetupViewModel, provider: Provider) {
  return model.retest(provider.id)
}

private fun onSignInClick(kind: SignInKind?, model: ModelSetupViewModel, signInState: MutableState<SignInKind?>) {
  // A non-null kind only records it in the sign-in state. Only a null kind starts the ChatGPT
  // sign-in directly.
  return if (kind != null) { setSignInKind(signInState, kind)
  } else { model.signInWithChatGpt()
  }
}

private fun onSignOutClick(kind: SignInKind?, model: ModelSetupViewModel, provider: Provider) {
  // This mirrors onSignInClick: a null kind means the ChatGPT session, and any other kind means an
  // account sign-out for this provider.
  return if (kind != null) { model.signOutAccount(provider.id)
  } else { model.signOutChatGpt(provider.id)
  }
}

private fun openSignInPage(context: Context, kind: SignInKind?) {
  // Null and any kind not listed fall back to the ChatGPT usage page.
  val url = when (kind) { SignInKind.Xai -> "https://accounts.x.ai"; SignInKind.OpenRouter -> "https://openrouter.ai/settings/keys"; else -> "https://chatgpt.com/settings/usage" }

  openInBrowser(context, url)
}

/** Makes the provider the main one. */

private fun useProviderAsMain(model: ModelSetupViewModel, provider: Provider) {
  return model.useAsMain(provider.id)
}

/** Picks [modelId] for [role], probing it first when the UI asks for that, then closes the role picker. */

private fun pickWithProbe(role: ModelRole, model: ModelSetupViewModel, uiState: State<ModelSetupUi>, roleState: MutableState<ModelRole?>, pid: String, modelId: String) {
  // When the UI wants a probe, the picker closes only through pickManual's callback. Otherwise the
  // pick is applied and the picker closes at once.
  if (currentUi(uiState).probeBeforePick(role, pid)) {
      model.pickManual(role, pid, modelId) { setRole(roleState, null) }
  } else {
      model.pick(role, pid, modelId)
      setRole(roleState, null)
  }
}

/** Picks a manually entered model, closing the role picker once done. */

private fun pickManualModel(model: ModelSetupViewModel, role: ModelRole, roleState: MutableState<ModelRole?>, pid: String, modelId: String) {
  return model.pickManual(role, pid, modelId) { setRole(roleState, null) }
}

/**
 * A preset was tapped in the add-a-provider sheet:
 * clears the sign-in, text and role states, opens the add-provider form and preselects the
 * preset's key preset, if it has one.
 */

private fun onPresetChosen(model: ModelSetupViewModel, signInState: MutableState<SignInKind?>, textState: MutableState<String?>, roleState: MutableState<ModelRole?>, k: SignInKind) {
  setSignInKind(signInState, null)
    setText(textState, null)
    setRole(roleState, null)

  model.openForm()
  // Presets without a key preset leave the form's selection untouched.
  k.keyPreset?.let { model.selectPreset(it) }
}

/** Dismiss a sign-in error dialog (only when it's a failure, not mid-flight). */

private fun dismissSignInFailure(model: ModelSetupViewModel, signInState: MutableState<SignInKind?>, uiState: State<ModelSetupUi>) {
  setSignInKind(signInState, null)
    // The sign-in state is cleared either way, but a failure is dismissed only while no account
    // sign-in is running.
    if (!currentUi(uiState).accountSignIn.running) model.dismissAccountFailure()
}
