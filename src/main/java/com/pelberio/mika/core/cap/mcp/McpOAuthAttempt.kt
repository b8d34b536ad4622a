package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.oauth.Pkce

/** One OAuth authorization attempt: state, PKCE verifier and redirect URI. */
data class McpOAuthAttempt(
    val state: String,
    val verifier: String,
    val redirectUri: String,
) {
    /**
     * Recomputed from verifier on every read, so it always matches it.
     */
    val challenge: String get() = Pkce.challenge(verifier)
}
