package com.pelberio.mika.core.chatgpt

/** One browser sign-in: the CSRF [state], id-token [nonce] and PKCE [verifier] it must match. */
data class SignInAttempt(val state: String, val nonce: String, val verifier: String, val redirectUri: String)
