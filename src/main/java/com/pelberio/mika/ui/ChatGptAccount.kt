package com.pelberio.mika.ui

/** ChatGPT 帳號資訊。 */
data class ChatGptAccount(val email: String, val signedIn: Boolean)
