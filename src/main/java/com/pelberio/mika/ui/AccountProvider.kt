package com.pelberio.mika.ui

import com.pelberio.mika.settings.SignInTarget

/** The subscription accounts a browser sign-in connects (ChatGPT has its own flow). */
enum class AccountProvider(val target: SignInTarget) {
    Xai(SignInTarget.Xai),
    OpenRouter(SignInTarget.OpenRouter);

    companion object {
        /** The account provider a sign-in target connects; null for ChatGPT or none. */
        fun of(target: SignInTarget?): AccountProvider? = entries.firstOrNull { it.target == target }
    }
}
