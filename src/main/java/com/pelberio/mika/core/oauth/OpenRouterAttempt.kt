package com.pelberio.mika.core.oauth

/**
 * One browser sign-in attempt. A successful attempt ends with a single-use
 * code that the server turns into an API key in exchange for [verifier]; the
 * callback that carries the code must echo [state] back, so a code can only
 * complete the attempt that asked for it.
 */
data class OpenRouterAttempt(
    val state: String,
    val verifier: String,
    val callbackUrl: String,
) {
    /** Derived from the verifier; never parsed back out of the URL. */
    val challenge: String get() = Pkce.challenge(verifier)
}
