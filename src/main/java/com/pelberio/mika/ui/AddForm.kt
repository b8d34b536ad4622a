package com.pelberio.mika.ui

import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderPreset
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.R
import com.pelberio.mika.core.net.LocalHosts
import com.pelberio.mika.i18n.tr
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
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
        get() = listState != ListState.Running && urlProblem == null && (apiKey.isNotBlank() || !keyRequired)

    val canSaveUntested: Boolean get() = canTest

    /** Presets fix their address; a custom or self-hosted one is typed. */
    val urlEditable: Boolean get() = isCustom || selfHosted

    /** A model name is typed when the user asks to or the provider lists none. */
    val showModel: Boolean get() = manual || noList

    /** Why the typed address can't be used, or null. */
    val urlProblem: String?
        get() = if (baseUrl.trim().toHttpUrlOrNull() == null) tr(R.string.setup_url_invalid) else null

    /** The preset a custom address belongs to, offered instead of typing it all. */
    val suggestedPreset: ProviderPreset?
        get() = if (isCustom && urlProblem == null) ProviderPresets.forHost(baseUrl.trim())?.takeIf { it.label != preset } else null

    /** Shown when a key would travel unencrypted to a remote host. */
    val unencryptedWarning: String?
        get() = if (urlProblem == null && LocalHosts.unencryptedRemote(baseUrl.trim())) tr(R.string.setup_url_unencrypted) else null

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
