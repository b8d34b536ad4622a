package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.model.ListFailure
import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.ui.ModelSetupViewModel.ListProbe
import com.pelberio.mika.ui.ModelSetupViewModel.ProbeOutcome
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Lists the provider's models, then either probes the listed catalogue (no
 * model typed) or verifies the typed model, saves the result and resets the
 * form for the next add.
 */
private suspend fun ModelSetupViewModel.testAndSave(form: AddForm) {
    val key = form.apiKey.trim()
    val url = form.baseUrl.trim()
    val model = form.typedModel
    // A blank key reaches the probes as null, while the save calls still get the trimmed text.
    val storedKey = key.ifEmpty { null }

    val models = when (val listed = withContext(io) { listModels(form, url, key) }) {
        is ModelListResult.Ok -> listed.models
        is ModelListResult.Failed ->
            // A catalogue that is not supported, or a typed model name, lets
            // the save go on with an empty list; any other failure stops here.
            if (listed.reason != ListFailure.NotSupported && model.isEmpty()) {
                _state.update {
                    // Switches the form to manual entry so a model name can be typed.
                    it.copy(form = it.form.copy(list = ListState.Failed(listed.message), manualEntry = true))
                }
                return
            } else {
                emptyList()
            }
    }

    // Reached when the listing succeeded but was empty, or is not supported, and no model was
    // typed; with nothing to probe, the user is asked to confirm an unverified save instead.
    if (models.isEmpty() && model.isEmpty()) {
        _state.update {
            it.copy(form = it.form.copy(list = ListState.Idle, confirmUnverified = true))
        }
        return
    }

    // No model typed: probe the listed catalogue and save what it settles.
    if (model.isEmpty()) {
        when (val probe = probe(form, url, storedKey, models)) {
            is ListProbe.Blocked -> {
                _state.update {
                    it.copy(form = it.form.copy(list = ListState.Failed(probe.message)))
                }
                return
            }
            is ListProbe.Done -> {
                // No main endpoint but rejected ones: the saved provider is
                // handed back for review.
                val undecided = probe.main == null && probe.rejected.isNotEmpty()
                val saved = withContext(io) {
                    saveProvider(form, url, key, models, probe, undecided)
                }
                _state.update {
                    snapshot(
                        it.copy(
                            form = AddForm.of(ProviderPresets.all.first()),
                            adding = false,
                            savedMessage = probeNote(probe),
                            reviewProviderId = if (undecided) saved.id else null,
                        )
                    )
                }
                return
            }
        }
    }

    // The typed model: its listed entry, if any, refines the preset's
    // capabilities and supplies the endpoint.
    val known = models.firstOrNull { it.id == model }
    // A base URL that matches no preset falls back to the custom preset.
    val presetCapabilities = (ProviderPresets.forBaseUrl(url) ?: ProviderPresets.custom).capabilities
    // If the merge yields no entry, the preset's capabilities stand unchanged.
    val capabilities = known?.let { pick ->
        ModelOptions.merge(listOf(pick), presetCapabilities).firstOrNull()?.capabilities
    } ?: presetCapabilities
    val outcome = probeModel(
        form.kind,
        url,
        storedKey,
        form.sessionHeader,
        model,
        known?.endpoint,
        capabilities,
        form.exampleKind,
        models.isEmpty() && form.isCustom,
    )
    // Nothing is saved and the form keeps its input, so the user can retry.
    if (outcome is ProbeOutcome.Failed) {
        _state.update {
            it.copy(form = it.form.copy(list = ListState.Failed(outcome.message)))
        }
        return
    }
    // A model that answered without a tool call is still saved, but flagged, and the saved message
    // says so.
    val noTools = outcome is ProbeOutcome.NoToolCall
    withContext(io) {
        saveModel(form, url, key, models, model, known, noTools)
    }

    val message = if (noTools) {
        tr(R.string.model_probe_no_tools, model)
    } else {
        null
    }
    _state.update {
        // The form mounts clean for the next add.
        snapshot(
            it.copy(
                form = AddForm.of(ProviderPresets.all.first()),
                adding = false,
                savedMessage = message,
            )
        )
    }
}
