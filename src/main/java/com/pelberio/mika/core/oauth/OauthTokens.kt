package com.pelberio.mika.core.oauth

/** Result of an OAuth exchange. */
data class OauthTokens(
    val accessToken: String,
    val refreshToken: String? = null,
    val idToken: String? = null,
    val expiresInSec: Long = 3600,
    val scopes: List<String> = emptyList(),
    /** Provider-supplied API base URL; null when none was supplied. */
    val apiBase: String? = null,
)
