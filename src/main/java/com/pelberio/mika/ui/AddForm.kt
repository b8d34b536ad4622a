package com.pelberio.mika.ui

import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderPreset
import com.pelberio.mika.settings.ProviderPresets
import java.net.URI

/** The add-provider form: the preset it started from, what the user typed and the state of its test. */
data class AddForm(
    /** The preset's label. */
    val preset: String,
    val kind: ProviderConfig.Kind,
    val baseUrl: String,
    val apiKey: String = "",
    val model: String = "",
    val manual: Boolean = false,
    /** The provider lists no models, so a model must be typed. */
    val noList: Boolean = false,
    val name: String = "",
    val listState: ListState = ListState.Idle,
    val sessionHeader: String? = null,
    val familyTokens: List<String> = emptyList(),
    val selfHosted: Boolean = false,
) {
    val isCustom: Boolean get() = preset == ProviderPresets.custom.label

    /** The kind whose model names serve as the example. */
    val exampleKind: ProviderConfig.Kind get() = kind

    /** A custom provider is named after its host, a preset after itself. */
    val defaultName: String
        get() = if (isCustom) runCatching { URI(baseUrl.trim()).host }.getOrNull().orEmpty() else preset

    val providerName: String get() = name.trim().ifEmpty { defaultName }

    /** Self-hosted servers usually take no key. */
    val keyRequired: Boolean get() = !selfHosted

    val canTest: Boolean
        get() = listState != ListState.Running && baseUrl.isNotBlank() && (apiKey.isNotBlank() || !keyRequired)

    val canSaveUntested: Boolean get() = canTest

    companion object {
        fun of(preset: ProviderPreset): AddForm = AddForm(
            preset = preset.label,
            kind = preset.kind,
            baseUrl = preset.baseUrl,
            sessionHeader = preset.sessionHeader,
            familyTokens = preset.familyTokens,
            selfHosted = preset.selfHosted,
        )

        fun presetFor(label: String): ProviderPreset = ProviderPresets.all.firstOrNull { it.label == label } ?: ProviderPresets.custom
    }
}
