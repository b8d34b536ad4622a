package com.pelberio.mika.settings

/** The account a sign-in connects. */
enum class SignInTarget { ChatGpt, Xai, OpenRouter }
