package com.pelberio.mika.ui

/** The kinds of web sign-in. */
enum class SignInKind(val account: AccountProvider?, val label: String, val tag: String) {
    ChatGpt(null, "ChatGPT", "chatgpt"),
    Xai(AccountProvider.Xai, "xAI / Grok", "xai"),
    OpenRouter(AccountProvider.OpenRouter, "OpenRouter", "openrouter");

    /** The API-key preset for this kind, if there is one. */
    val keyPreset: String? get() = when (this) {
        ChatGpt -> null
        Xai -> "xAI"
        OpenRouter -> "OpenRouter"
    }

    companion object {
        /**
         * Throws NoSuchElementException if no entry matches; ChatGpt has a null account, so it is
         * never returned.
         */
        fun of(account: AccountProvider): SignInKind = entries.first { it.account == account }
    }
}
