package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ProviderPresets
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * **Save without testing** — connect the provider with no models and NO probe and NO role assignment. The typed
 * model id (when given) is marked on the saved provider. The form is then reset to the first preset.
 */
internal suspend fun ModelSetupViewModel.runSaveWithoutTest(form: AddForm) {
    val key = form.apiKey.trim()    // a blank key is passed on as null
    val baseUrl = form.baseUrl.trim()
    val typed = form.typedModel
    // markTyped needs the saved provider's id, so it runs after connect in the same io block.
    val provider = withContext(io) {
        val saved = store.connect(form.providerName, form.kind, baseUrl, key.ifEmpty { null }, emptyList(),
            sessionHeader = form.sessionHeader, untested = true)
        if (typed.isNotEmpty()) store.markTyped(saved.id, typed)          // typed, but untested
        saved
    }
    _state.update {
        // With no Main model yet, the new provider stays open for editing so Main can be picked;
        // otherwise editing ends.
        snapshot(it.copy(form = AddForm.of(ProviderPresets.all.first()), busy = false,
            status = tr(R.string.model_saved_untested, form.providerName),
            editingId = if (store.roles.value.main == null) provider.id else null))
    }
}
