package com.pelberio.mika.ui

import com.pelberio.mika.settings.ProviderConfig

/** Copy for the add-provider form. */
object ModelSetupCopy {
    /** A model name of [kind]'s family, shown as an example of what to type. */
    fun modelExample(kind: ProviderConfig.Kind): String = when (kind) {
        ProviderConfig.Kind.OpenAiCompat -> "deepseek-chat"
        ProviderConfig.Kind.OpenAiResponses, ProviderConfig.Kind.ChatGpt -> "gpt-5"
        ProviderConfig.Kind.Anthropic -> "claude-sonnet-4-5"
        ProviderConfig.Kind.Gemini -> "gemini-2.5-pro"
        ProviderConfig.Kind.Xai -> "grok-4"
    }
}
