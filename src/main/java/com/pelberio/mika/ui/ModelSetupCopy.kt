package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.ProviderConfig

/** Copy for the add-provider form. */
object ModelSetupCopy {
    val TITLE: String get() = tr(R.string.setup_title)
    val LEAD: String get() = tr(R.string.setup_lead)
    val ONBOARDING_NOTE: String get() = tr(R.string.setup_onboarding_note)
    val NEXT: String get() = tr(R.string.setup_next)
    val CANCEL: String get() = tr(R.string.cancel)
    val KIND: String get() = tr(R.string.models_kind)
    val BASE_URL: String get() = tr(R.string.models_base_url)
    val NAME: String get() = tr(R.string.setup_name)
    val NAME_HINT: String get() = tr(R.string.setup_name_hint)
    val KEY_HINT: String get() = tr(R.string.setup_key_hint)
    val KEY_OPTIONAL: String get() = tr(R.string.setup_key_optional)
    val MODEL_NAME: String get() = tr(R.string.models_model_name)
    val MANUAL_ON: String get() = tr(R.string.setup_manual_on)
    val MANUAL_OFF: String get() = tr(R.string.setup_manual_off)
    val MANUAL_NOTE: String get() = tr(R.string.setup_manual_note)
    val NO_LIST_CUSTOM: String get() = tr(R.string.setup_no_list_custom)
    val NO_LIST_PRESET: String get() = tr(R.string.setup_no_list_preset)
    val SELF_HOSTED_NOTE: String get() = tr(R.string.setup_self_hosted_note)
    val PICK_MAIN: String get() = tr(R.string.setup_pick_main)
    val TESTING: String get() = tr(R.string.setup_testing)
    val TEST_AND_SAVE: String get() = tr(R.string.setup_test_and_save)
    val TEST_NOTE: String get() = tr(R.string.setup_test_note)
    val SAVE_UNTESTED: String get() = tr(R.string.setup_save_untested)
    val UNTESTED_TITLE: String get() = tr(R.string.setup_untested_title)
    val UNTESTED_BODY: String get() = tr(R.string.setup_untested_body)

    fun failed(message: String): String = tr(R.string.setup_failed, message)

    fun presetSuggestion(form: AddForm): String =
        tr(R.string.setup_preset_suggestion, form.suggestedPreset?.label.orEmpty())

    fun usePreset(preset: String): String = tr(R.string.setup_use_preset, preset)

    /** A model's capability tags, each with whether the model has it; the image tag leads when picking for vision. */
    fun tags(o: ModelOption, forVision: Boolean): List<Pair<String, Boolean>> {
        val tools = tr(R.string.setup_tag_tools) to o.capabilities.toolCalls
        val images = tr(R.string.setup_tag_images) to o.capabilities.vision
        val context = ModelOptions.contextLabel(o.capabilities.contextTokens) to true
        return if (forVision) listOf(images, tools, context) else listOf(tools, images, context)
    }

    /** A model name of [kind]'s family, shown as an example of what to type. */
    fun modelExample(kind: ProviderConfig.Kind): String = when (kind) {
        ProviderConfig.Kind.OpenAiCompat -> "deepseek-chat"
        ProviderConfig.Kind.OpenAiResponses, ProviderConfig.Kind.ChatGpt -> "gpt-5"
        ProviderConfig.Kind.Anthropic -> "claude-sonnet-4-5"
        ProviderConfig.Kind.Gemini -> "gemini-2.5-pro"
        ProviderConfig.Kind.Xai -> "grok-4"
    }
}
